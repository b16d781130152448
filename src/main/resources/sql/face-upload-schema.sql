-- Tables of face recognition records, form-flow files and third-party payment details
-- (data source "master"). Table names exactly as the entities' @TableName gives them.

CREATE TABLE IF NOT EXISTS `thirdpart_aiface_record` (
  `id` bigint NOT NULL,
  `result` int DEFAULT NULL,
  `outid` varchar(64) DEFAULT NULL,
  `name` varchar(64) DEFAULT NULL,
  `cardsnr` varchar(64) DEFAULT NULL,
  `ptype` varchar(32) DEFAULT NULL,
  `term_code` varchar(64) DEFAULT NULL,
  `term_name` varchar(128) DEFAULT NULL,
  `io_flag` int DEFAULT NULL,
  `oper_time` datetime DEFAULT NULL,
  `record_id` bigint DEFAULT NULL,
  `photo_url` varchar(500) DEFAULT NULL,
  `record_type` int DEFAULT NULL,
  `yc_type` int DEFAULT NULL,
  `temperature` varchar(16) DEFAULT NULL,
  `warning` int DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_aiface_record_outid` (`outid`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `thirdpart_formflow_file` (
  `id` bigint NOT NULL,
  `app_id` varchar(64) DEFAULT NULL,
  `file_name` varchar(255) DEFAULT NULL,
  `old_name` varchar(255) DEFAULT NULL,
  `file_type` varchar(32) DEFAULT NULL,
  `file_suffix_name` varchar(32) DEFAULT NULL,
  `path` varchar(500) DEFAULT NULL,
  `uploader` varchar(64) DEFAULT NULL,
  `upload_time` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `EXT_DATA_PAY_DETAIL` (
  `IDENTIFIER` varchar(64) NOT NULL,
  `SCHOOL_YEAR` varchar(16) NOT NULL,
  `ITEM_NAME` varchar(128) DEFAULT NULL,
  `ITEM_CODE` varchar(64) DEFAULT NULL,
  `PAYABLE` int DEFAULT NULL,
  `PAID` int DEFAULT NULL,
  `ARREARAGE` int DEFAULT NULL,
  `REFUND` int DEFAULT NULL,
  `REDUCTION` int DEFAULT NULL,
  KEY `idx_ext_pay_identifier` (`IDENTIFIER`, `SCHOOL_YEAR`)
) DEFAULT CHARSET=utf8mb4;
