package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSudy;
import com.drarara.thirdpart.vo.MessageSudyVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 学习通的消息service接口
 *
 */
public interface IMessageSudyService extends BasicService<MessageSudy> {

    /**
     * 消息分页查询
     *
     * @param page 分页对象
     * @param messageSudyVO 查询条件
     * @return IPage<MessageSudyVO>
     */
    IPage<MessageSudyVO> selectMessagePage(IPage<MessageSudyVO> page, MessageSudyVO messageSudyVO);

    /**
     * 发送消息
     * @return int
     */
    int sendMessage();


    /**
     * 发送消息
     * @param id id值
     * @return boolean
     */
    boolean sendMessage(Long id);

    /**
     * 发送消息
     * @param idList id的集合
     * @return int
     */
    int sendMessage(List<Long> idList);








}
