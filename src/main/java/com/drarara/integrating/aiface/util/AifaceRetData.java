/*
 * Wraps one JSON reply from the aiface service as a code, a message and, on success, a data
 * object. A null reply sets code -1. A reply carrying "errcode" sets code -1 with its "errmsg".
 * Errcode "-2001" also deletes the cached "access_token" key in Redis. Any other reply has its
 * "data" field decrypted through EncryptionFactory using the caller's algorithm number and key,
 * and the decrypted JSON supplies the result.
 */
package com.drarara.integrating.aiface.util;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;

/**
 * 调用返回结果处理类：做了解密
 */
public class AifaceRetData {

    private static final Logger log = LoggerFactory.getLogger(AifaceRetData.class);

    private Integer code;

    private String msg;

    private JSONObject retdata;

    // 构造函数
    public AifaceRetData(String retdata,BladeRedis bladeRedis,int aiface_secret_algorithm,String aiface_secret_key) {
        // A null body means there was no reply, so no errcode or code is available.
        if (retdata == null){
            this.code = -1;
            this.msg = "请求失败,结果未知!";
        }else {
            JSONObject retdatajson = JSONObject.fromObject(retdata);
            // The presence of "errcode" in the outer, unencrypted JSON marks a service-level
            // error, so no decryption is attempted.
            if (retdatajson.containsKey("errcode")){
                if ("-2001".equals(retdatajson.getString("errcode"))){
                    bladeRedis.del("access_token"); // 获取到 access_token 无效：清除缓存中对应的 access_token
                    this.code = -1;
                    this.msg = retdatajson.optString("errmsg");
                } else {
                    this.code = -1;
                    this.msg = retdatajson.getString("errmsg");
                }
            }else {
                // Only the outer object's "data" string is encrypted. The algorithm number picks
                // the cipher in EncryptionFactory, where 1 means Triple DES.
                String retdatamingwen = EncryptionFactory.tDecryptDES(aiface_secret_algorithm,aiface_secret_key,retdatajson.getString("data"));
                log.info("返回结果解密完成");
                JSONObject retjson = JSONObject.fromObject(retdatamingwen);
                // Code 1 in the decrypted JSON means success. Any other value is copied with its
                // "msg" so callers can show it.
                if (retjson.getInt("code") == 1){
                    this.code = 1;
                    // The whole decrypted object is kept, including its own "code" field. msg
                    // stays null on success.
                    this.retdata = retjson;
                }else{
                    this.code = retjson.getInt("code");
                    this.msg = retjson.getString("msg");
                }
            }
        }
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getRetdata() {
        return retdata;
    }

    public void setRetdata(JSONObject retdata) {
        this.retdata = retdata;
    }


}
