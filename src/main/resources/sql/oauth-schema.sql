-- 完美校园账号表 (WanxiaoUser): a Perfect Campus openid bound to a platform account
CREATE TABLE IF NOT EXISTS `thirdpart_wanxiao_user` (
  `id` bigint NOT NULL,
  `tenant_id` varchar(12) DEFAULT '000000',
  `open_id` varchar(128) DEFAULT NULL,
  `account` varchar(64) DEFAULT NULL,
  `create_user` bigint DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `update_user` bigint DEFAULT NULL,
  `update_time` datetime DEFAULT NULL,
  `status` int DEFAULT NULL,
  `is_deleted` int DEFAULT '0',
  PRIMARY KEY (`id`),
  KEY `idx_wanxiao_user_open_id` (`open_id`)
) DEFAULT CHARSET=utf8mb4;
