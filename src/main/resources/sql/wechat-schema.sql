-- Schema of the WeChat official-account (mp) and WeCom (cp) tables in the thirdpart service's own
-- database (data source "master"). Table names exactly as the entities' @TableName gives them.

-- 企业微信应用配置（CpConfig，TenantBasicEntity 的字段 + 应用字段）
CREATE TABLE IF NOT EXISTS `thirdpart_cp_config` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `corp_id` varchar(64) DEFAULT NULL,
  `agent_id` int DEFAULT NULL,
  `secret` varchar(128) DEFAULT NULL,
  `token` varchar(64) DEFAULT NULL,
  `aes_key` varchar(64) DEFAULT NULL,
  `url` varchar(255) DEFAULT NULL,
  `enabled` int DEFAULT '1',
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_cp_config_agent_id` (`agent_id`)
) DEFAULT CHARSET=utf8mb4;

-- 微信公众号账户（WxAccount）
CREATE TABLE IF NOT EXISTS `thirdpart_wx_account` (
  `id` int NOT NULL AUTO_INCREMENT,
  `name` varchar(128) DEFAULT NULL,
  `account` varchar(64) DEFAULT NULL,
  `app_id` varchar(64) DEFAULT NULL,
  `secret` varchar(128) DEFAULT NULL,
  `token` varchar(64) DEFAULT NULL,
  `aes_key` varchar(64) DEFAULT NULL,
  `url` varchar(255) DEFAULT NULL,
  `qr_url` varchar(500) DEFAULT NULL,
  `create_time` datetime DEFAULT CURRENT_TIMESTAMP,
  `update_time` datetime DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_wx_account_app_id` (`app_id`)
) DEFAULT CHARSET=utf8mb4;

-- 微信公众号消息记录收件箱（WxFansMsg）
CREATE TABLE IF NOT EXISTS `thirdpart_wx_fans_msg` (
  `id` int NOT NULL AUTO_INCREMENT,
  `app_id` varchar(64) DEFAULT NULL,
  `open_id` varchar(128) DEFAULT NULL,
  `nick_name` varchar(128) DEFAULT NULL,
  `msg_type` varchar(32) DEFAULT NULL,
  `content` text,
  `tenant_id` varchar(12) DEFAULT '000000',
  `create_time` datetime DEFAULT CURRENT_TIMESTAMP,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_wx_fans_msg_open_id` (`app_id`, `open_id`)
) DEFAULT CHARSET=utf8mb4;

-- 微信公众号消息记录发件箱（WxFansMsgRes）
CREATE TABLE IF NOT EXISTS `thirdpart_wx_fans_msg_res` (
  `id` int NOT NULL AUTO_INCREMENT,
  `fans_msg_id` int DEFAULT NULL,
  `app_id` varchar(64) DEFAULT NULL,
  `open_id` varchar(128) DEFAULT NULL,
  `content` text,
  `create_time` datetime DEFAULT CURRENT_TIMESTAMP,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_wx_fans_msg_res_fans_msg_id` (`fans_msg_id`)
) DEFAULT CHARSET=utf8mb4;
