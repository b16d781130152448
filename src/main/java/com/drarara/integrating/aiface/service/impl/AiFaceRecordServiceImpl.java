/*
 * Talks to a remote HTTP API at the configured ai_face_url: it gets an access token and caches it
 * in Redis, checks and registers visitor photos, removes visitors, and takes in encrypted records.
 * Each outgoing call first checks for the cached "access_token" key and calls cacheToken if the
 * key is absent. Request bodies are encrypted with EncryptionFactory.tEncryptDES using the
 * configured algorithm number and key, and replies are decoded through AifaceRetData, where code 1
 * means success. addVisitor runs photoCheck before it registers anyone, and receiveRecord stores
 * each record and forwards it to the visit register client.
 */
package com.drarara.integrating.aiface.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.integrating.aiface.entity.AiFaceRecord;
import com.drarara.integrating.aiface.mapper.AiFaceRecordMapper;
import com.drarara.integrating.aiface.service.IAiFaceRecordService;
import com.drarara.integrating.aiface.util.AifaceRetData;
import com.drarara.integrating.aiface.util.EncryptionFactory;
import com.drarara.integrating.aiface.util.HMAC_SHA1;
import com.drarara.integrating.aiface.util.HttpReqUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.visitor.dto.InoutRegisterDTO;
import com.drarara.visitor.feign.IVisitRegisterClient;

import java.io.File;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 人脸识别记录 服务实现类
 *
 */
@Service
@DS("master")
public class AiFaceRecordServiceImpl extends ServiceImpl<AiFaceRecordMapper, AiFaceRecord> implements IAiFaceRecordService {
	private static final Logger log = LoggerFactory.getLogger(AiFaceRecordServiceImpl.class);
	/**
	 * Holds the shared "access_token" entry that cacheToken writes and every outgoing call reads;
	 * it is also passed into each AifaceRetData.
	 */
	@Autowired
	private BladeRedis bladeRedis;

	/**
	 * Only receiveRecord uses this client, to forward each stored record as an InoutRegisterDTO.
	 */
	@Autowired
	private IVisitRegisterClient iVisitRegisterClient;

	/**
	 * Posts to {url}/oauth/token and stores the returned token in Redis with an expiry of the
	 * configured seconds, so later calls reuse it until the key expires. The app secret is wrapped
	 * as {"app_secret": ...}, encrypted, and sent as request_data, with app_key carried in the
	 * header.
	 */
	@Override
	public void cacheToken(){
		try {

			 // 获取第三方配置信息
			JSONObject face = ConfigNewUtils.getJsonObjectByCode("oauth");
			if(face==null){throw  new RuntimeException("请检查第三方配置 人脸识别 是否开启");}

			String aiFaceUrl = face.getStr("ai_face_url");
			String aiFaceAppKey = face.getStr("ai_face_app_key");
			String aiFaceAppSecret = face.getStr("ai_face_app_secret");
			String aiFaceSecretKey = face.getStr("ai_face_secret_key");
			String aiFaceSecretAlgorithm = face.getStr("ai_face_secret_algorithm");
			String seconds = face.getStr("seconds");

			// hasBlank is true if any value is null, empty or whitespace, so all six settings must
			// be present; for example, seconds="" stops here rather than failing later in
			// Long.parseLong.
			if(StrUtil.hasBlank(aiFaceAppKey,aiFaceUrl,aiFaceAppSecret,aiFaceSecretAlgorithm,aiFaceSecretKey,seconds)){
				throw  new RuntimeException("请检查第三方配置 人脸识别 是否正确");
			}

			net.sf.json.JSONObject reqHeader=new net.sf.json.JSONObject();
			reqHeader.put("app_key", aiFaceAppKey);

			net.sf.json.JSONObject json =new net.sf.json.JSONObject();
			json.put("app_secret",aiFaceAppSecret);

            // The algorithm setting must be numeric; a non-numeric value throws
            // NumberFormatException, which the catch below wraps.
            String jsondata= EncryptionFactory.tEncryptDES(Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey,json.toString());

			net.sf.json.JSONObject params = new net.sf.json.JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.HttpPostForm(aiFaceUrl + "/oauth/token", params, reqHeader);
			AifaceRetData aifaceRetData = new AifaceRetData(retdata, bladeRedis, Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey);
			// The token is stored only on code 1; a configured seconds value of 7200 gives the key
			// a 7200-second lifetime, after which the next call fetches a new token.
			if (aifaceRetData.getCode() == 1) {

				bladeRedis.setEx("access_token", aifaceRetData.getRetdata().getString("access_token"),Long.parseLong(seconds));

			}else{
			   throw new RuntimeException("申请token!"+aifaceRetData.getMsg());
			}

		}catch (Exception e){
			// Every failure, including the RuntimeExceptions thrown above, is wrapped once more,
			// so callers get a single RuntimeException that carries the inner message.
			throw new RuntimeException("申请token!原因:"+e.getMessage());
		}

	}


	/**
	 * Sends the photo file and its signature as multipart form data to /registerapi/photocheck and
	 * maps code 1 to R.success and any other code to R.fail; addVisitor uses this to stop before
	 * registering.
	 */
	@Override
	public R  photoCheck(File photo ,String photosign) {
		try {
			String aiFaceUrl = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_url");
			String aiFaceSecretKey  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_key");
			String aiFaceSecretAlgorithm  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_algorithm");

			if(StrUtil.hasBlank(aiFaceUrl,aiFaceSecretAlgorithm,aiFaceSecretKey)){
				throw  new RuntimeException("请检查第三方配置 人脸识别 是否正确");
			}
			// The token is fetched only when the Redis key is missing, so an expired key triggers
			// a refresh here; if cacheToken throws, the whole check fails.
			if (!bladeRedis.exists("access_token")) {
				cacheToken();
			}
			net.sf.json.JSONObject reqHeader = new net.sf.json.JSONObject();
			// Concatenating with "" gives the text "null" when the value is null, rather than
			// throwing.
			reqHeader.put("access_token", bladeRedis.get("access_token") + "");

			// request_data goes out as an empty text part for this endpoint, so only the photo and
			// photosign carry content.
			String jsondata = "";

			String checkUrl = aiFaceUrl + "/registerapi/photocheck";
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("request_data", jsondata);
			// Each upload gets a random UUID file name ending in .jpg, whatever the local file is
			// called.
			builder.addBinaryBody("photo", photo, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
			builder.addTextBody("photosign", photosign);
			String retdata = HttpReqUtils.httpPostForm(checkUrl, builder, reqHeader);
			log.info("人脸平台返回密文 = {}", retdata);
			// The raw reply is logged before it is decoded, so it appears in the log even when
			// decoding throws.
			AifaceRetData aifaceRetData = new AifaceRetData(retdata, bladeRedis, Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey);
			if (aifaceRetData.getCode() == 1) {
				return R.success(aifaceRetData.getMsg());
			} else {
				return R.fail(aifaceRetData.getMsg());
			}
		}catch (Exception e){
			throw new RuntimeException("校验照片原因:"+e.getMessage());
		}
	}

	/**
	 * Encrypts every parameter except photoUrl as JSON, downloads the photo from photoUrl and
	 * signs it with the secret key, then posts all three to /managerapi/addvisitor, but only if
	 * photoCheck succeeds.
	 */
	@Override
	public R addVisitor(String photoUrl, String name, String zjh, String begin, String end, String phone, String dept, String bfr, String bfroutid, String beizhu, String places) {
		try {
			// Here the token is ensured before the configuration is read, so a blank setting still
			// causes a token request first.
			if (!bladeRedis.exists("access_token")) {
				cacheToken();
			}
			net.sf.json.JSONObject reqHeader = new net.sf.json.JSONObject();
			reqHeader.put("access_token", bladeRedis.get("access_token") + "");
			String aiFaceUrl = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_url");
			String aiFaceSecretKey  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_key");
			String aiFaceSecretAlgorithm  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_algorithm");

			if(StrUtil.hasBlank(aiFaceUrl,aiFaceSecretAlgorithm,aiFaceSecretKey)){
				throw  new RuntimeException("请检查第三方配置 人脸识别 是否正确");
			}

			net.sf.json.JSONObject json = new net.sf.json.JSONObject();
			json.put("name", name);
			json.put("zjh", zjh);
			json.put("begin", begin);
			json.put("end", end);
			json.put("phone", phone);
			json.put("dept", dept);
			json.put("bfr", bfr);
			json.put("bfroutid", bfroutid);
			json.put("beizhu", beizhu);
			json.put("places", places);
			String jsondata = EncryptionFactory.tEncryptDES(Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey, json.toString());
			// The same downloaded File and signature serve both photoCheck and the add request, so
			// the photo is fetched once.
			File photo = HMAC_SHA1.getFileByUrl(photoUrl);
			String photosign = HMAC_SHA1.getPhotoSign(photo,aiFaceSecretKey);
			// A failed check returns its message straight away, and the add endpoint is never
			// called.
			R r = photoCheck(photo,photosign);
			if (r.isSuccess()) {
				String url = aiFaceUrl + "/managerapi/addvisitor";
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				builder.addTextBody("request_data", jsondata);
				builder.addBinaryBody("photo", photo, ContentType.MULTIPART_FORM_DATA, UUID.randomUUID() + ".jpg");
				builder.addTextBody("photosign", photosign);

				String retdata = HttpReqUtils.httpPostForm(url, builder, reqHeader);
				log.info("人脸平台返回密文 = {}", retdata);
				AifaceRetData aifaceRetData = new AifaceRetData(retdata, bladeRedis, Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey);
				if (aifaceRetData.getCode() == 1) {
					return R.success(aifaceRetData.getMsg());
				} else {
					return R.fail(aifaceRetData.getMsg());
				}

			}else{
				return R.fail(r.getMsg());
			}
		}catch (Exception e){
			// Failures from the download, the signing, photoCheck or the HTTP call all leave here
			// as one wrapped RuntimeException.
			throw new RuntimeException("添加访客失败原因:"+e.getMessage());

		}
	}

	/**
	 * Identifies the visitor by name and zjh only, encrypts that JSON, and posts it as a plain
	 * form field rather than as multipart data.
	 */
	@Override
	public R removeVisitor(String name, String zjh) {

		try {
			if (!bladeRedis.exists("access_token")) {
				cacheToken();
			}

			net.sf.json.JSONObject reqHeader = new net.sf.json.JSONObject();
			reqHeader.put("access_token", bladeRedis.get("access_token") + "");

			net.sf.json.JSONObject json = new net.sf.json.JSONObject();
			json.put("name", name);
			json.put("zjh", zjh);
			String aiFaceUrl = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_url");
			String aiFaceSecretKey  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_key");
			String aiFaceSecretAlgorithm  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_algorithm");

			if(StrUtil.hasBlank(aiFaceUrl,aiFaceSecretAlgorithm,aiFaceSecretKey)){
				throw  new RuntimeException("请检查第三方配置 人脸识别 是否正确");
			}

			String jsondata = EncryptionFactory.tEncryptDES(Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey, json.toString());

			String url = aiFaceUrl + "/managerapi/removevisitor";
			net.sf.json.JSONObject params = new net.sf.json.JSONObject();
			params.put("request_data", jsondata);
			String retdata = HttpReqUtils.HttpPostForm(url, params, reqHeader);
			// The reply is decoded the same way as in the other calls, and only code 1 counts as
			// success.
			AifaceRetData aifaceRetData = new AifaceRetData(retdata, bladeRedis, Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey);
			if (aifaceRetData.getCode() == 1) {
				return R.success(aifaceRetData.getMsg());
			} else {
				return R.fail(aifaceRetData.getMsg());
			}
		}catch (Exception e){
			throw new RuntimeException("添加访客失败原因:"+e.getMessage());
		}
	}

	/**
	 * Decrypts request_data, saves the fields as an AiFaceRecord, forwards some of them to the
	 * visit register, and returns an encrypted JSON reply whose code is 1 or -1.
	 */
	@Override
	public String receiveRecord(String request_data) {
		boolean bo = true;
		String msg="";
		String aiFaceSecretKey  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_key");
		String aiFaceSecretAlgorithm  = ConfigNewUtils.getValueByCodeAndKey("ai_face","ai_face_secret_algorithm");

		// This check sits outside the try, so a blank setting throws to the caller instead of
		// producing an encrypted failure reply.
		if(StrUtil.hasBlank(aiFaceSecretAlgorithm,aiFaceSecretKey)){
			throw  new RuntimeException("请检查第三方配置 人脸识别 是否正确");
		}


		try{
			String jsondata = EncryptionFactory.tDecryptDES(Integer.parseInt(aiFaceSecretAlgorithm),aiFaceSecretKey, request_data);

			// The decrypted text must be a JSON object; each field below is read only when its key
			// is present, so a missing key becomes null instead of making getInt or getString
			// throw.
			net.sf.json.JSONObject dataobj = net.sf.json.JSONObject.fromObject(jsondata);
			// 识别结果
			Integer result = dataobj.get("result") == null ? null : dataobj.getInt("result");
			// 学工号
			String outid =  dataobj.get("outid") == null ? null : dataobj.getString("outid");
			// 姓名
			String name =  dataobj.get("name") == null ? null : dataobj.getString("name");
			// 卡序列号
			String cardsnr =  dataobj.get("cardsnr") == null ? null : dataobj.getString("cardsnr");
			//　终端ID
			String termcode = dataobj.get("termcode") == null ? null : dataobj.getString("termcode");
			// 终端名称
			String termname = dataobj.get("termname") == null ? null : dataobj.getString("termname");
			// 进出标记
			Integer ioflag = dataobj.get("ioflag") == null ? null : dataobj.getInt("ioflag");
			// 中心记录ID
			Long recordid = dataobj.get("recordid") == null ? null : dataobj.getLong("recordid");
			// 打卡时间
			String opertime = dataobj.get("opertime") == null ? null : dataobj.getString("opertime");
			// 照片URL
			String photourl = dataobj.get("photourl") == null ? null : dataobj.getString("photourl");
			// 记录类型
			Integer recordtype = dataobj.get("recordtype") == null ? null : dataobj.getInt("recordtype");
			// 异常标记
			Integer yctype = dataobj.get("yctype") == null ? null : dataobj.getInt("yctype");
			// 温度
			String temperature = dataobj.get("temperature") == null ? null : dataobj.getString("temperature");
			// 预警
			Integer warning = dataobj.get("warning") == null ? null : dataobj.getInt("warning");
			// 本地保存记录信息
			AiFaceRecord aiFaceRecord = new AiFaceRecord();
			aiFaceRecord.setResult(result);
			aiFaceRecord.setOutid(outid);
			aiFaceRecord.setName(name);
			aiFaceRecord.setCardsnr(cardsnr);
			aiFaceRecord.setTermCode(termcode);
			aiFaceRecord.setTermName(termname);
			aiFaceRecord.setIoFlag(ioflag);
			aiFaceRecord.setRecordId(recordid);
			// opertime must use the layout yyyy-MM-dd HH:mm:ss; a value in another layout makes
			// the parse fail, so the record is not saved and the reply reports the failure.
			aiFaceRecord.setOperTime(DateUtil.parse(opertime,"yyyy-MM-dd HH:mm:ss"));
			aiFaceRecord.setPhotoUrl(photourl);
			aiFaceRecord.setRecordType(recordtype);
			aiFaceRecord.setYcType(yctype);
			aiFaceRecord.setTemperature(temperature);
			aiFaceRecord.setWarning(warning);
			// 保存记录到本地
			save(aiFaceRecord);

			// 调用访客系统进出记录
			InoutRegisterDTO inoutRegisterDTO = new InoutRegisterDTO();
			// Only these seven fields reach the visit register; result, cardsnr, termcode,
			// recordid, recordtype, yctype and warning stay only in the local record.
			inoutRegisterDTO.setOutid(outid);
			inoutRegisterDTO.setName(name);
			inoutRegisterDTO.setOpertime(opertime);
			inoutRegisterDTO.setPhotourl(photourl);
			inoutRegisterDTO.setTemperature(temperature);
			inoutRegisterDTO.setTermname(termname);
			inoutRegisterDTO.setIoflag(ioflag);

			// The row is saved before this call, so if forwarding fails the local record remains
			// while the reply reports failure.
			iVisitRegisterClient.inoutRegister(inoutRegisterDTO);

		}catch (Exception e){

			// Any error in decrypting, parsing, saving or forwarding becomes a failure reply
			// instead of propagating.
			bo = false;
			msg = e.getMessage();

		}

		net.sf.json.JSONObject resData=new net.sf.json.JSONObject();
		// On success msg is still empty, so the reply holds only the success text.
		if(bo){
			resData.put("code",1);
			resData.put("msg","接收成功!"+msg);

		}else{
			resData.put("code",-1);
			resData.put("msg","接收失败!原因:"+msg);
		}

		// The reply is encrypted with the same algorithm and key used to decrypt the request.
		return  EncryptionFactory.tEncryptDES(Integer.parseInt(aiFaceSecretAlgorithm), aiFaceSecretKey, resData.toString());

	}
}
