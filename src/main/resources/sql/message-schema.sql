-- Schema of the message-center tables (data source "master"), one per entity of
-- com.drarara.thirdpart.entity.Message*. Column names are the entity fields in snake_case;
-- the first eight columns come from TenantBasicEntity (id, tenant, audit fields, logical delete).
-- The channel tables (all but config and reception) get one row per recipient from MessageHandleUtils;
-- those with the same columns are made LIKE the first of their shape.

-- 消息服务配置表 (MessageConfig)
CREATE TABLE IF NOT EXISTS `thirdpart_message_config` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `code` varchar(64) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `config_context` text,
  `enabled` varchar(2) DEFAULT '0',
  `remark` varchar(1000) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_config_code` (`code`)
) DEFAULT CHARSET=utf8mb4;

-- 接收消息记录表 (MessageReception)
CREATE TABLE IF NOT EXISTS `thirdpart_message_reception` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `name` varchar(255) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `content` text,
  `mobile_url` varchar(2000) DEFAULT NULL,
  `url` varchar(2000) DEFAULT NULL,
  `person_no` text,
  `class_id` varchar(64) DEFAULT NULL,
  `org_id` varchar(500) DEFAULT NULL,
  `role_id` varchar(500) DEFAULT NULL,
  `send_type` varchar(500) DEFAULT NULL,
  `is_handle` varchar(2) DEFAULT '0',
  `process_state` varchar(2) DEFAULT '0',
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_reception_is_handle` (`is_handle`)
) DEFAULT CHARSET=utf8mb4;

-- 系统消息记录表 (MessageSystem)
CREATE TABLE IF NOT EXISTS `thirdpart_message_system` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `source` varchar(255) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `content` text,
  `mobile_url` varchar(2000) DEFAULT NULL,
  `url` varchar(2000) DEFAULT NULL,
  `person_no` varchar(64) DEFAULT NULL,
  `reception_id` bigint DEFAULT NULL,
  `send_status` varchar(2) DEFAULT '0',
  `remark` varchar(1000) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_system_send_status` (`send_status`),
  KEY `idx_msg_system_person_no` (`person_no`),
  KEY `idx_msg_system_reception_id` (`reception_id`)
) DEFAULT CHARSET=utf8mb4;

-- 公众号消息记录表 (MessageGzh)
CREATE TABLE IF NOT EXISTS `thirdpart_message_gzh` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `source` varchar(255) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `content` text,
  `mobile_url` varchar(2000) DEFAULT NULL,
  `url` varchar(2000) DEFAULT NULL,
  `person_no` varchar(64) DEFAULT NULL,
  `open_id` varchar(128) DEFAULT NULL,
  `reception_id` bigint DEFAULT NULL,
  `send_status` varchar(2) DEFAULT '0',
  `remark` varchar(1000) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_gzh_send_status` (`send_status`),
  KEY `idx_msg_gzh_person_no` (`person_no`),
  KEY `idx_msg_gzh_reception_id` (`reception_id`)
) DEFAULT CHARSET=utf8mb4;

-- 钉钉工作通知消息记录表 (MessageDingTalk)
CREATE TABLE IF NOT EXISTS `thirdpart_message_ding_talk` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `source` varchar(255) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `content` text,
  `mobile_url` varchar(2000) DEFAULT NULL,
  `url` varchar(2000) DEFAULT NULL,
  `person_no` varchar(64) DEFAULT NULL,
  `ding_talk_user_id` varchar(128) DEFAULT NULL,
  `task_id` varchar(64) DEFAULT NULL,
  `reception_id` bigint DEFAULT NULL,
  `send_status` varchar(2) DEFAULT '0',
  `remark` varchar(1000) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_ding_talk_send_status` (`send_status`),
  KEY `idx_msg_ding_talk_person_no` (`person_no`),
  KEY `idx_msg_ding_talk_reception_id` (`reception_id`)
) DEFAULT CHARSET=utf8mb4;

-- 门户v6消息记录表 (MessagePlatform)
CREATE TABLE IF NOT EXISTS `thirdpart_message_platform` LIKE `thirdpart_message_system`;

-- 企业微信消息记录表 (MessageQywx)
CREATE TABLE IF NOT EXISTS `thirdpart_message_qywx` LIKE `thirdpart_message_system`;

-- 完美校园消息记录表 (MessageWmxy)
CREATE TABLE IF NOT EXISTS `thirdpart_message_wmxy` LIKE `thirdpart_message_system`;

-- 微校消息记录表 (MessageWeiXiao)
CREATE TABLE IF NOT EXISTS `thirdpart_message_wei_xiao` LIKE `thirdpart_message_system`;

-- 短信消息记录表 (MessageShort)
CREATE TABLE IF NOT EXISTS `thirdpart_message_short` LIKE `thirdpart_message_system`;

-- sudy消息记录表 (MessageSudy)
CREATE TABLE IF NOT EXISTS `thirdpart_message_sudy` LIKE `thirdpart_message_system`;

-- ddjd消息记录表 (MessageDdjd)
CREATE TABLE IF NOT EXISTS `thirdpart_message_ddjd` LIKE `thirdpart_message_gzh`;

-- 中国电信消息记录表 (MessageZgdx)
CREATE TABLE IF NOT EXISTS `thirdpart_message_zgdx` LIKE `thirdpart_message_system`;

-- 邮箱消息记录表 (MessageEmail)
CREATE TABLE IF NOT EXISTS `thirdpart_message_email` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `source` varchar(255) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `content` text,
  `mobile_url` varchar(2000) DEFAULT NULL,
  `url` varchar(2000) DEFAULT NULL,
  `person_no` varchar(64) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `reception_id` bigint DEFAULT NULL,
  `send_status` varchar(2) DEFAULT '0',
  `remark` varchar(1000) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_msg_email_send_status` (`send_status`),
  KEY `idx_msg_email_person_no` (`person_no`),
  KEY `idx_msg_email_reception_id` (`reception_id`)
) DEFAULT CHARSET=utf8mb4;

-- 金智消息记录表 (MessageJinzhimsg)
CREATE TABLE IF NOT EXISTS `thirdpart_message_jinzhimsg` LIKE `thirdpart_message_system`;
