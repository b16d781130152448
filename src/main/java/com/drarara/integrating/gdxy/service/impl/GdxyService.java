/*
 * Pulls recent door-swing records from an access-control gateway and stores them as dormitory
 * records. One call builds a two-minute query from cached system parameters, posts it through the
 * gateway SDK, and parses the returned string a second time as JSON. It then filters each row by
 * open result, direction and an allowed device list. Passing rows are mapped to a DormitoryRecord
 * and written with saveOrUpdate, keyed by the gateway's record id. It returns false only when the
 * request throws or the outer response reports failure.
 */
package com.drarara.integrating.gdxy.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dahuatech.hutool.http.Method;
import com.dahuatech.icc.oauth.model.v202010.GeneralResponse;
import com.dahuatech.icc.oauth.model.v202010.OauthConfigUserPwdInfo;
import com.dahuatech.icc.oauth.utils.HttpUtils;
import com.drarara.integrating.gdxy.mapper.GdxyMapper;
import com.drarara.integrating.gdxy.service.IGdxyService;
import com.drarara.thirdpart.dormitory.entity.DormitoryRecord;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Service;

@Service
public class GdxyService extends ServiceImpl<GdxyMapper, DormitoryRecord> implements IGdxyService {
    private final static Logger log = LoggerFactory.getLogger(GdxyService.class);

    @Override
    public Boolean combined() {
        //结束时间
        DateTime nowDate = DateUtil.date();
        //开始时间(2分钟之前)
        Date twoMinutesBeforeDate = DateUtil.offset(nowDate, DateField.MINUTE, -2);

        //大华配置参数
        String host = SysCache.getParamByKey("DAHUA_DORM_HOST");
        String port = SysCache.getParamByKey("DAHUA_DORM_PORT");
        String userName = SysCache.getParamByKey("DAHUA_DORM_USERNAME");
        String password = SysCache.getParamByKey("DAHUA_DORM_PASSWORD");
        String clientId = SysCache.getParamByKey("DAHUA_DORM_CLIENT_ID");
        String clientSecret = SysCache.getParamByKey("DAHUA_DORM_CLIENT_SECRET");
        String deptIds = SysCache.getParamByKey("DAHUA_DORM_DEPTIDS");
        String deviceStrs = SysCache.getParamByKey("device_sbbh");
        // The list is split on commas without trimming, so "A,B" allows "A" and "B" while "A, B"
        // yields " B", which no device code matches.
        List<String> devices = Arrays.asList(deviceStrs.split(","));

        boolean isHttp = false;

        //查询出入门记录
        OauthConfigUserPwdInfo oauthConfig = new OauthConfigUserPwdInfo(host,clientId,clientSecret,userName,password,isHttp,port);
        Map body = new HashMap<>();
        body.put("pageNum",1);
        // Only page 1 is requested, so at most 2000 rows are read per window.
        body.put("pageSize",2000);
        body.put("startSwingTime",twoMinutesBeforeDate.toString());
        body.put("endSwingTime",nowDate.toString());
        body.put("deptIds",deptIds);
        body.put("openResult",1);
        log.info("combined params:{}",body);
        GeneralResponse response = null;
        try {
            response = HttpUtils.executeJson("/evo-apigw/evo-accesscontrol/1.0.0/card/accessControl/swingCardRecord/bycondition/combined", body,null, Method.POST,oauthConfig,GeneralResponse.class);
            log.info("dahua--response->:{}", JSONUtil.parse(response).toString());
        } catch (Exception e){
            log.info("未知异常",e);
            return false;
        }

        if(response.isSuccess()) {
            //String返回结果再解析一次
            String result = response.getResult();

            // The result field is itself a JSON string, so it is parsed again to reach success and
            // data.
            HashMap<String, Object> daHuaMap = JSONObject.parseObject(result, new TypeReference<HashMap<String, Object>>() {
            }, new Feature[0]);
            // If the inner success flag is not Boolean true, no rows are processed, yet true is
            // still returned below.
            if (Boolean.TRUE.equals(daHuaMap.get("success"))){
                String str = JSONUtil.parseObj(daHuaMap.get("data")).get("pageData").toString();
                List<HashMap> datas = JSONObject.parseArray(str, HashMap.class);
                for (HashMap data : datas){
                    //开门结果:0-失败,1-成功
                    Object openResult = data.get("openResult");
                    // Only an Integer 1 passes; a missing or other value skips the row.
                    if (openResult == null || !openResult.equals(1)) {
                        log.info("开门结果失败，跳过同步：{}", data);
                        continue;
                    }
                    //进出类型
                    Object enterOrExit = data.get("enterOrExit");
                    if (enterOrExit == null || openResult.equals(3)) {
                        log.info("进出门类型异常，跳过同步：{}", data);
                        continue;
                    }
                    //设备编号
                    Object deviceCode = data.get("deviceCode");
                    // Rows from devices outside the configured list are dropped without logging.
                    if (deviceCode==null || !devices.contains(deviceCode.toString())) {
                        continue;
                    }

                    DormitoryRecord dormitoryRecord = new DormitoryRecord();
                    // The gateway id becomes the primary key, so a swing seen again in an
                    // overlapping window updates its row instead of adding a second one.
                    dormitoryRecord.setId(Long.valueOf(data.get("id").toString()));
                    dormitoryRecord.setEcode("00000000");
                    dormitoryRecord.setOutid(data.get("personCode").toString());
                    dormitoryRecord.setScardsnr(data.get("paperNumber").toString());
                    dormitoryRecord.setOpertime(DateUtil.parse(data.get("swingTime").toString(),"yyyy-MM-dd HH:mm:ss"));
                    dormitoryRecord.setTermname(data.get("deviceName").toString());
                    // Direction 1 maps to iotype 0 and 2 to iotype 1; any other value skips the
                    // row.
                    if(data.get("enterOrExit").equals(1)){
                        dormitoryRecord.setIotype(0);
                    }else if(data.get("enterOrExit").equals(2)){
                        dormitoryRecord.setIotype(1);
                    }else{
                        log.info("进出门类型异常，跳过同步：{}",data);
                        continue;
                    }

                    dormitoryRecord.setUpdatedt(DateUtil.date());


                    boolean b = saveOrUpdate(dormitoryRecord);
                    log.info("匹配成功，同步数据：{} {}",dormitoryRecord, b);
                }
            }
            return true;
        }else {
            log.info("----执行中----同步进出数据异常------获取失败:{}", response);
            return false;
        }

    }
}
