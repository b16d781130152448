package com.drarara.wechat.mp.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarara.wechat.mp.entity.WxFansMsg;
import com.drarara.wechat.mp.service.WxFansMsgService;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信公众号 - 消息记录收件箱
 *
 */
@RestController
@RequestMapping("/mp/wxfansmsg")
@AllArgsConstructor
public class WxFansMsgController{

  private final WxFansMsgService wxFansMsgService;

  /**
   * 分页查询
   * @param page 分页对象
   * @param wxFansMsg 微信公众号 - 消息记录收件箱
   */
  @GetMapping("/page")
  public R getWxFansMsgPage(Page page, WxFansMsg wxFansMsg) {
    wxFansMsg.setTenantId("000000");
    return R.data(wxFansMsgService.page(page, Wrappers.query(wxFansMsg)));
  }

  /**
   * 通过id查询微信公众号 - 消息记录收件箱
   * @param id id
   * @return R
   */
  @GetMapping("/getById/{id}")
  public R getById(@PathVariable("id") Integer id){
    return R.data(wxFansMsgService.getById(id));
  }

  /**
   * 新增微信公众号 - 消息记录收件箱
   * @param wxFansMsg 微信公众号 - 消息记录收件箱
   * @return R
   */
  @PostMapping("/save")
  public R save(@RequestBody WxFansMsg wxFansMsg){
    wxFansMsg.setTenantId("000000");
    return R.data(wxFansMsgService.save(wxFansMsg));
  }

  /**
   * 修改微信公众号 - 消息记录收件箱
   * @param wxFansMsg 微信公众号 - 消息记录收件箱
   * @return R
   */
  @PostMapping("/updateById")
  public R updateById(@RequestBody WxFansMsg wxFansMsg){
    wxFansMsg.setTenantId("000000");
    return R.data(wxFansMsgService.updateById(wxFansMsg));
  }

  /**
   * 通过id删除微信公众号 - 消息记录收件箱
   * @param id id
   * @return R
   */
  @PostMapping("/removeById/{id}")
  public R removeById(@PathVariable Integer id){
    return R.data(wxFansMsgService.removeById(id));
  }


}
