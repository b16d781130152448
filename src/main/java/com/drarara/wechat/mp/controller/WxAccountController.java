/*
 * Exposes HTTP endpoints for storing WeChat official-account records and for per-account queries
 * such as QR generation, statistics and template lists. Each write (save, update, remove) first
 * changes the data through the account service and then calls initServices on the shared
 * configuration, so that step always runs after the change. Reads go straight to the service or to
 * the template-message utility.
 */
package com.drarara.wechat.mp.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarara.wechat.mp.config.WxMpConfiguration;
import com.drarara.wechat.mp.entity.WxAccount;
import com.drarara.wechat.mp.service.WxAccountService;
import com.drarara.wechat.mp.utils.WeChatMpTemplateMessageUtils;

import lombok.AllArgsConstructor;

import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mp/wxaccount")
@AllArgsConstructor
public class WxAccountController {
	private final WxMpConfiguration wxMpConfiguration;
	private final WxAccountService wxAccountService;

	@PreAuth("permissionAllV2()")
	@GetMapping("/page")
	public R getWxAccountPage(Page page, WxAccount wxAccount) {
		// The bound WxAccount is the entity of the query wrapper, so request parameters that fill
		// its fields become filter conditions on the page.
		return R.data((this.wxAccountService.page(page, Wrappers.query(wxAccount))));
	}

	@GetMapping("/getById/{id}")
	public R getById(@PathVariable("id") Integer id) {
		return R.data(wxAccountService.getById(id));
	}

	@PreAuth("permissionAllV2()")
	@PostMapping("/save")
	public R save(@RequestBody WxAccount wxAccount) {
		wxAccountService.save(wxAccount);
		// Runs after the save so that initServices works from the stored account.
		wxMpConfiguration.initServices();
		return R.success("成功");
	}

	@PreAuth("permissionAllV2()")
	@PostMapping("/updateById")
	public R updateById(@RequestBody WxAccount wxAccount) {
		wxAccountService.updateById(wxAccount);
		wxMpConfiguration.initServices();
		return R.success("成功");
	}

	@PreAuth("permissionAllV2()")
	@PostMapping("/removeById/{id}")
	public R removeById(@PathVariable Integer id) {
		wxAccountService.removeById(id);
		wxMpConfiguration.initServices();
		return R.success("成功");
	}

	@PostMapping("/qr/{appId}")
	public R qr(@PathVariable String appId) {
		// The service builds the R response itself, so it is returned unchanged.
		return wxAccountService.generateQr(appId);
	}

	@GetMapping("/list")
	public R list() {
		return R.data(wxAccountService.list());
	}

	@GetMapping("/statistics")
	public R statistics(String appId, String interval) {
		// appId and interval arrive as plain query parameters and are passed to the service as
		// they are, even if absent.
		return wxAccountService.statistics(appId, interval);
	}

	@GetMapping("/templateMessageList/{appId}")
	public R templateMessageList(@PathVariable String appId) {
		// Looked up through the static utility with the appId, without going through the account
		// service.
		return R.data(WeChatMpTemplateMessageUtils.getTemplateList(appId));
	}
}
