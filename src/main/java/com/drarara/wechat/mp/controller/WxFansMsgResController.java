package com.drarara.wechat.mp.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarara.wechat.mp.entity.WxFansMsgRes;
import com.drarara.wechat.mp.service.WxFansMsgResService;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信公众号 - 消息记录发件箱
 *
 */
@RestController
@RequestMapping("/mp/wxfansmsgres")
@AllArgsConstructor
public class WxFansMsgResController {

  private final WxFansMsgResService wxFansMsgResService;

  /**
   * 分页查询
   * @param page 分页对象
   * @param wxFansMsgRes 微信公众号 - 消息记录发件箱
   */
  @GetMapping("/page")
  public R getWxFansMsgResPage(Page page, WxFansMsgRes wxFansMsgRes) {
    return R.data(wxFansMsgResService.page(page, Wrappers.query(wxFansMsgRes)));
  }

  /**
   * 通过id查询微信公众号 - 消息记录发件箱
   * @param id id
   * @return R
   */
  @GetMapping("/getById/{id}")
  public R getById(@PathVariable("id") Integer id){
    return R.data(wxFansMsgResService.getById(id));
  }

  /**
   * 新增微信公众号 - 消息记录发件箱
   * @param wxFansMsgRes 微信公众号 - 消息记录发件箱
   * @return R
   */
  @PostMapping("/save")
  public R save(@RequestBody WxFansMsgRes wxFansMsgRes){
    return wxFansMsgResService.saveAndSend(wxFansMsgRes);
  }

  /**
   * 修改微信公众号 - 消息记录发件箱
   * @param wxFansMsgRes 微信公众号 - 消息记录发件箱
   * @return R
   */
  @PostMapping("/updateById")
  public R updateById(@RequestBody WxFansMsgRes wxFansMsgRes){
    return R.data(wxFansMsgResService.updateById(wxFansMsgRes));
  }

  /**
   * 通过id删除微信公众号 - 消息记录发件箱
   * @param id id
   * @return R
   */
  @PostMapping("/removeById/{id}")
  public R removeById(@PathVariable Integer id){
    return R.data(wxFansMsgResService.removeById(id));
  }


}
