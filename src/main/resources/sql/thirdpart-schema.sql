-- Schema of the thirdpart service's own database (data source "master").
-- Table names exactly as the entities' @TableName gives them.

CREATE TABLE IF NOT EXISTS `THIRDPART_CONFIG_NEW` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `CONFIG_CODE` varchar(64) DEFAULT NULL,
  `CONFIG_NAME` varchar(255) DEFAULT NULL,
  `CONFIG_CONTEXT` text,
  `CONFIG_EXPLAIN` varchar(500) DEFAULT NULL,
  `CONFIG_ENABLE` varchar(2) DEFAULT '0',
  `REMARK` varchar(500) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirdpart_wx_user` (
  `id` bigint NOT NULL,
  `app_id` varchar(64) DEFAULT NULL,
  `open_id` varchar(128) DEFAULT NULL,
  `account` varchar(64) DEFAULT NULL,
  `user_id` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_wx_user_open_id` (`app_id`, `open_id`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirdpart_ding_talk_user` (
  `id` bigint NOT NULL,
  `agent_id` varchar(64) DEFAULT NULL,
  `ding_talk_user_id` varchar(128) DEFAULT NULL,
  `account` varchar(64) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
