package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.vo.MessageSystemAdditionVO;

import org.springblade.core.mp.basic.BasicService;
import org.springblade.core.tool.api.R;

/**
 * 系统消息service接口
 *
 */
public interface IMessageSystemAdditionService extends BasicService<MessageSystem> {

    /**
     * 消息分页查询
     *
     * @param page 分页对象
     * @param messageSystemAdditionVO 查询条件
     * @return IPage<MessageSystemAdditionVO>
     */
    IPage<MessageSystemAdditionVO> selectMessageSystemAdditionPage(IPage<MessageSystemAdditionVO> page, MessageSystemAdditionVO messageSystemAdditionVO);

    /**
     * 获取用户未读消息数量
     *
     * @param userId 用户id
     * @return {@link R }
     */
    R getUnReadCount(String userId);






}
