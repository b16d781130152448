/*
 * Serves the current user's system messages: the list, a detail view, removal, the unread count
 * and read-state changes. Each handler first reads the account from AuthUtil and fails if it is
 * blank. It then limits every query or update to rows whose personNo equals that account.
 * sendStatus "0" means unread and "1" means read. Opening a detail sets it to "1", and unReadCount
 * counts the "0" rows.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.service.IMessageSystemService;
import com.drarara.thirdpart.vo.MessageSystemVO;
import com.drarara.thirdpart.wrapper.MessageSystemWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统消息接口调用
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/message/sys")
@Api(value = "系统消息接口调用", tags = "第三方 系统消息接口调用  Api")
@Slf4j
public class ApiSystemMessageController {

	private IMessageSystemService messageSystemService;

	/**
	 * 我的消息列表
	 * @param messageSystem
	 * @param query
	 * @return
	 */
	@GetMapping("/list")
	@ApiLog("我的消息列表")
	public R messageList(MessageSystemVO messageSystem, Query query){
		String userAccount = AuthUtil.getUserAccount();
		if (StrUtil.isBlank(userAccount)){
			return R.fail("未获取到当前用户");
		}
		// This overwrites any personNo sent by the client, so the page only holds the caller's
		// messages.
		messageSystem.setPersonNo(userAccount);
		IPage<MessageSystemVO> messageSystemVOIPage = messageSystemService.selectMessageSystemPage(Condition.getPage(query), messageSystem);
		return R.data(messageSystemVOIPage);
	}

	/**
	 * 我的消息详情
	 * @param messageSystem
	 * @return
	 */
	@GetMapping("/detail")
	@ApiLog("我的消息详情")
	public R getDetail(MessageSystemVO messageSystem){
		String userAccount = AuthUtil.getUserAccount();
		if (StrUtil.isBlank(userAccount)){
			return R.fail("未获取到当前用户");
		}
		// An id of -1 is rejected the same way as a missing id.
		if (messageSystem.getId() == null || messageSystem.getId() == -1L){
			return R.fail("id不能为空");
		}
		messageSystem.setPersonNo(userAccount);
		// The query combines the id with the personNo set above, so a message that belongs to
		// another account comes back null and is reported as not found.
		MessageSystem detail = messageSystemService.getOne(Condition.getQueryWrapper(messageSystem));
		if (detail == null){
			return R.fail("未找到该消息");
		}

		// The row is written only on the first view, and later views skip the update.
		if (!"1".equals(detail.getSendStatus())){
			detail.setSendStatus("1");
			messageSystemService.updateById(detail);
		}

		return R.data(MessageSystemWrapper.build().entityVO(detail));
	}

	/**
	 * 删除
	 * @param ids
	 * @return
	 */
	@ApiLog("删除 系统消息记录表")
	@PostMapping("/remove")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		String userAccount = AuthUtil.getUserAccount();
		if (StrUtil.isBlank(userAccount)){
			return R.fail("未获取到当前用户");
		}
		List<Long> idList = Func.toLongList(ids);
		// Keeps only the requested ids that belong to the caller. For example, with ids "5,6,7"
		// where only 6 is the caller's, ownIds is [6]. An empty id list skips the query.
		List<Long> ownIds = idList.isEmpty() ? idList : messageSystemService.list(Wrappers.<MessageSystem>lambdaQuery()
			.in(MessageSystem::getId, idList)
			.eq(MessageSystem::getPersonNo, userAccount)
		).stream().map(MessageSystem::getId).collect(Collectors.toList());
		// If none of the ids belong to the caller, this returns a false status without calling
		// delete.
		if (ownIds.isEmpty()){
			return R.status(false);
		}
		return R.status(messageSystemService.deleteLogic(ownIds));
	}

	/**
	 * 我的未读消息个数
	 * @return
	 */
	@GetMapping("/unReadCount")
	@ApiLog("我的未读消息个数")
	public R unReadCount(){
		String userAccount = AuthUtil.getUserAccount();
		if (StrUtil.isBlank(userAccount)){
			return R.fail("未获取到当前用户");
		}

		long count = messageSystemService.count(Wrappers.<MessageSystem>lambdaQuery()
			.eq(MessageSystem::getSendStatus, "0")
			.eq(MessageSystem::getPersonNo, userAccount)
		);

		return R.data(count);
	}

	/**
	 * 系统消息已读未读
	 *
	 * @param id
	 * @param status
	 * @return
	 */
	@ApiLog("系统消息已读未读")
	@PostMapping("/read")
	public R read(@RequestParam String id,@RequestParam String status) {
		String userAccount = AuthUtil.getUserAccount();
		if (StrUtil.isBlank(userAccount)){
			return R.fail("未获取到当前用户");
		}
		// A blank id marks every one of the caller's messages as read and ignores status.
		if (StrUtil.isBlank(id)){
			return R.status(messageSystemService.update(Wrappers.<MessageSystem>lambdaUpdate()
				.set(MessageSystem::getSendStatus, "1")
				.eq(MessageSystem::getPersonNo,userAccount)
			));
		}

		// Any status other than "0" becomes "1", so "2" or "read" both mark the message read.
		status = "0".equals(status) ? "0":"1" ;

		return R.status(messageSystemService.update(Wrappers.<MessageSystem>lambdaUpdate()
			.set(MessageSystem::getSendStatus, status)
			.eq(MessageSystem::getId, id)
			.eq(MessageSystem::getPersonNo, userAccount)
		));
	}
}
