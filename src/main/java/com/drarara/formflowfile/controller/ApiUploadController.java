/*
 * Exposes the flow-engine file endpoints. An upload sends the file to remote storage through
 * OssResourceClient and records its name, link and original name as a FormflowFile row. The
 * download, preview and delete endpoints look that row up by id and use the stored link or name.
 * So each later call depends on the row that an upload saved. The image endpoint saves no row, so
 * its files cannot be reached through the id-based endpoints.
 */
package com.drarara.formflowfile.controller;

import cn.hutool.core.convert.Convert;

import com.drarara.formflowfile.dto.ResponseDto;
import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.exceptions.SystemException;
import com.drarara.formflowfile.exceptions.ValidateException;
import com.drarara.formflowfile.service.IFormflowFileService;
import com.drarara.thirdpart.feign.OssResourceClient;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.springblade.core.oss.model.BladeFile;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.FileUtil;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
* 流程文件上传控制器
**/
@RestController
@RequestMapping("api/v1/file/service/file-upload")
@Api(value = "流程引擎文件上传", tags = "流程引擎文件上传API")
@AllArgsConstructor
public class ApiUploadController {
    /**
     * Both collaborators are injected through the constructor that Lombok's AllArgsConstructor
     * generates.
     */
    private OssResourceClient ossResourceClient;
    private IFormflowFileService formflowFileService;


    @PostMapping("/images")
    @ApiOperation(value = "上传图片", notes = "传入file")
    public R<BladeFile> putImage(@RequestParam MultipartFile file) {
        // Returns the storage result unchanged. No FormflowFile row is written.
        return ossResourceClient.putFile(file);
    }



    @PostMapping(path = "/upload", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "文件上传", notes = "文件上传")
    @ApiParam(value = "要上传的文件", name = "file", required = true)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appId", value = "应用Id", required = true, dataType = "String", paramType = "query", defaultValue = ""),
            @ApiImplicitParam(name = "fileType", value = "限制类型(多个以,号分隔)", required = false, dataType = "String", paramType = "query", defaultValue = ""),
            @ApiImplicitParam(name = "dir", value = "子目录", required = false, dataType = "String",paramType = "query",defaultValue = "")
    })
    public ResponseDto upload(@RequestParam("file") MultipartFile file,
                              HttpServletRequest request,
                              @RequestParam String appId,
                              @RequestParam(required = false) String fileType,
                              @RequestParam(required = false) String dir){
        if(file.isEmpty()){
            throw new ValidateException("文件不能为空");
        }
        String oldName = file.getOriginalFilename();
        // The suffix keeps its dot, so "report.PDF" gives ".PDF". A name with no dot gives ".",
        // which makes substring(1) an empty string.
        String suffixName = oldName.lastIndexOf(".") >= 0 ? oldName.substring(oldName.lastIndexOf(".")) : ".";
        // The check runs only when fileType is given. For example, fileType "pdf,docx" with suffix
        // ".PDF" compares "pdf" to "pdf", case-insensitively, and passes.
        if(StringUtils.isNotBlank(fileType)){
            String[] typeArr = fileType.split(",");
            Boolean flag = false;
            for(String arr : typeArr){
                if(arr.toLowerCase().equals(suffixName.substring(1).toLowerCase())){
                    flag = true;
                }
            }
            // If no entry matched, the upload stops here, before anything is sent to storage.
            if(!flag){
                throw new SystemException("格式不允许");
            }
        }
        //文件上传
        R<BladeFile> res = ossResourceClient.putFile(file);
        // The stored name and link returned by storage are what delete and download use later. The
        // response code is not inspected here.
        BladeFile bladeFile = res.getData();
        try {
            FormflowFile uploadFile = new FormflowFile();
            uploadFile.setUploadTime(LocalDateTime.now());
            // fileType holds the extension that FileUtil derives from the original name.
            // fileSuffixName holds the suffix computed above, without its dot.
            String fileTypeStr = FileUtil.getFileExtension(oldName);
            uploadFile.setFileType(fileTypeStr);
            uploadFile.setFileName(bladeFile.getName());
            uploadFile.setFileSuffixName(suffixName.substring(1));
            // The uploader is always set to this fixed value. It is not taken from the request.
            uploadFile.setUploader("默认人");
            uploadFile.setOldName(oldName);
            uploadFile.setPath(bladeFile.getLink());
            uploadFile.setAppId(appId);
            //存入流程引擎文件表
            formflowFileService.save(uploadFile);
            Map<String, Object> map = new HashMap<>();
            // The id is read after save, once the persistence layer has assigned it. It is
            // returned as a string together with appId.
            map.put("id", Convert.toStr(uploadFile.getId()));
            map.put("appId", uploadFile.getAppId());
            return new ResponseDto(HttpStatus.OK.value(), "上传成功", map);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Reached only after the catch above. The code here is the string "500", while the success
        // path passes an int.
        return new ResponseDto("500", "上传失败");
    }


    @GetMapping(path = "/download", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "根据文件Id下载文件", notes = "根据文件Id下载文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "文件主键", required = true, dataType = "String", paramType = "query", defaultValue = "")
    })
    public void download(@RequestParam String id,
                         HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException {
        // A missing record is an error rather than an empty response.
        FormflowFile uploadFile = formflowFileService.getById(id);
        if(null == uploadFile){
            throw new SystemException("没有此文件");
        }
        String filePath = uploadFile.getPath();
        String fileName = uploadFile.getFileName();
        if(StringUtils.isBlank(filePath)){
            throw new ValidateException("文件路径为空");
        }
        // The original upload name is preferred over the storage name, so the client receives the
        // file under the name it was uploaded with.
        if(StringUtils.isNotBlank(uploadFile.getOldName())){
            fileName = uploadFile.getOldName();
        }
        // The name's GBK bytes are reinterpreted as ISO-8859-1 characters. The header then carries
        // those raw GBK bytes.
        fileName = new String(fileName.getBytes("GBK"), "ISO-8859-1");
        // Resetting clears any buffered output and headers before the download headers are set.
        resp.reset();
        resp.setContentType("application/octet-stream");
        resp.setCharacterEncoding("utf-8");
        resp.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        // 读取缓冲区
        byte[] buff = new byte[1024];
        BufferedInputStream bis = null;
        OutputStream os = null;
        try {
            URL url = new URL(filePath);
            String protocol = url.getProtocol();
            // Only http and https links are streamed. This ValidateException is not an
            // IOException, so it escapes the catch below unchanged.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new ValidateException("文件路径无效");
            }
            // 输出文件
            os = resp.getOutputStream();
            bis = new BufferedInputStream(url.openStream());
            int i = 0;
            // The file is copied in 1 KiB chunks, with a flush after each chunk.
            while ((i = bis.read(buff)) != -1) {
                os.write(buff, 0, i);
                os.flush();
            }
        } catch (IOException e) {
            throw new SystemException(e);
        }finally {
            // Only the input stream is closed here. The response output stream is left to the
            // servlet container.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    throw new SystemException(e);
                }
            }
        }
    }



    @GetMapping("/view-img")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "图片预览", notes = "图片预览")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "文件主键", required = true, dataType = "String", paramType = "query", defaultValue = "")
    })
    public void viewImg(
            @RequestParam String id,
            HttpServletRequest request, HttpServletResponse response){
        // A blank id is rejected before any lookup is made.
        if(StringUtils.isBlank(id)){
            throw new ValidateException("接口信息为空");
        }
        FormflowFile uploadFile = formflowFileService.getById(id);
        if(null == uploadFile){
            throw new SystemException("没有此文件");
        }
        try {
            // The browser is redirected to the stored link and fetches the image from storage
            // directly. An IOException here is only printed.
            response.sendRedirect(uploadFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    @DeleteMapping(path = "/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "文件删除", notes = "文件删除")
    @ApiImplicitParams({
            // The documentation marks id as optional, but the plain @RequestParam still makes it
            // required.
            @ApiImplicitParam(name = "id", value = "文件主键", required = false, dataType = "String", paramType = "query", defaultValue = "")
    })
    public ResponseDto optLogAudit(
            @RequestParam String id){
        FormflowFile uploadFile = formflowFileService.getById(id);
        if(null == uploadFile){
            throw new SystemException("没有此文件");
        }
        // Storage is addressed by the stored file name. The database row is removed only when
        // storage returns code 200; otherwise the row is kept and a 500 response is returned.
        R res = ossResourceClient.removeFile(uploadFile.getFileName());
        if(res.getCode() == HttpStatus.OK.value()){
            formflowFileService.removeById(id);
            return new ResponseDto(HttpStatus.OK.value(), "删除成功");
        }
        return new ResponseDto(HttpStatus.INTERNAL_SERVER_ERROR.value(), "删除失败");
    }


}
