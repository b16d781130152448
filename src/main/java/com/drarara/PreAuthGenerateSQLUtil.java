/*
 * Walks a directory of Java sources, turns each matching controller file path into a class name,
 * loads that class by reflection and, when it carries PreAuth, records one ApiInfo per method that
 * has a GetMapping or PostMapping. Each record joins the class-level RequestMapping prefix with
 * the method path, derives a colon-separated resource code, and takes its name from ApiOperation.
 * Records collect in the static apiInfos list, which main reads after generateSQL returns,
 * printing one BLADE_SCOPE_API insert statement per record. Only classes that are compiled and on
 * the classpath can be loaded.
 */
package com.drarara;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springblade.core.secure.annotation.PreAuth;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * sql 生成工具类
 *
 */
public class PreAuthGenerateSQLUtil {

    public static String enter = System.getProperty("line.separator");
    /**
     * Shared accumulator between generateSQL and main; it is never cleared, so scanning twice in
     * one run appends every entry again.
     */
    public static List<ApiInfo> apiInfos = new ArrayList<>();

    public static void main(String[] args) {

        String dir = "D:\\Coding\\biz-common\\blade-service\\newcapec-thirdpart\\src\\main\\java\\com\\newcapec\\wechat";
        // The extension is compared without its dot and case-sensitively, and key must appear in
        // the file name after its first character.
        String fileType = "java";
        String key = "Controller";
        File rootFile = new File(dir);
        // Must finish before the loop below, which only reads what this call added to apiInfos.
        generateSQL(rootFile, fileType, key);

        String menuId = "1681149525867171841";


        // The four %s slots take resource code, name, path and remark in that order; ID comes from
        // the database function numuid_generator() when the statement runs, and SCOPE_TYPE is
        // fixed at '2'.
        String sql = "insert into BLADE_SCOPE_API (ID, MENU_ID, RESOURCE_CODE, SCOPE_NAME, SCOPE_PATH, SCOPE_TYPE, REMARK, CREATE_USER, CREATE_DEPT, CREATE_TIME, UPDATE_USER, UPDATE_TIME, STATUS, IS_DELETED)" + "\n"
            + "values (numuid_generator(), '" + menuId + "', '%s', '%s', '%s', '2', '%s', '1123598821738675202', '-1', to_date('30-06-2023 15:58:07', 'dd-mm-yyyy hh24:mi:ss'), '1123598821738675202', to_date('30-06-2023 16:02:41', 'dd-mm-yyyy hh24:mi:ss'), '1', '0');";

        for (ApiInfo apiInfo : apiInfos) {
            // Single quotes are doubled so a value like it's becomes it''s inside the SQL string
            // literal.
            String insert = String.format(sql, apiInfo.code.replace("'", "''"), apiInfo.name.replace("'", "''"), apiInfo.url.replace("'", "''"), "java代码生成的数据");
            System.out.println(insert);
        }
        System.out.println("OK，复制控制台输出的SQL到数据库上执行，注意头尾输出内容需要手动删除。");
    }

    /**
     * Depth-first recursion over directories; each matching file is handled on its own, and a
     * class that fails to load is reported and skipped without stopping the scan.
     */
    public static void generateSQL(File file, String fileType, String key) {
        //遍历 file下的所有文件、文件夹
        File[] files = file.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, which ends this branch.
        if (files == null) {
            return;
        }
        for (File subFile : files) {
            if (subFile.isDirectory()) {         //判断是否文件夹
                generateSQL(subFile, fileType, key);   //递归调用
            } else {
                String fileName = subFile.getName();
                String filePath = subFile.getPath();
                int dotIndex = fileName.lastIndexOf(".");
                if (dotIndex >= 0) {
                    String suffix = fileName.substring(dotIndex + 1);
                    // For example UserController.java has suffix java and Controller at index 4,
                    // so it matches; a file named Controller.java has the key at index 0 and is
                    // skipped, as is any name containing TempController.
                    if (suffix.equals(fileType) && fileName.indexOf(key) > 0 && fileName.indexOf("TempController") < 0) {

                        try {
                            // Starts just past the separator before the last com directory, so
                            // ...\java\com\a\BController.java yields com\a\BController and then
                            // com.a.BController; if no such directory exists, lastIndexOf gives -1
                            // and the substring starts at 0.
                            int comIndex = filePath.lastIndexOf(File.separator + "com" + File.separator) + 1;
                            int nameIndex = filePath.lastIndexOf(".");
                            String packageName = filePath.substring(comIndex, nameIndex);
                            String classFullName = packageName.replace("\\", ".");
                            // A ClassNotFoundException here is caught at the end of this block.
                            Class<?> c = Class.forName(classFullName);
                            PreAuth pa = c.getAnnotation(PreAuth.class);
                            if (pa != null) {
                                RequestMapping rm = c.getAnnotation(RequestMapping.class);
                                // Uses value() unless it is empty, then path(); only the first
                                // entry becomes the prefix, and no annotation gives an empty
                                // prefix.
                                String[] rv = rm == null ? new String[0] : (rm.value().length > 0 ? rm.value() : rm.path());
                                String prefix = rv.length > 0 ? rv[0] : "";

                                // Declared methods include private ones but not inherited ones.
                                Method[] methods = c.getDeclaredMethods();
                                for (Method mth : methods) {
                                    // A fresh record per method; it is kept only if a mapping
                                    // annotation sets its url.
                                    ApiInfo info = new ApiInfo();

                                    Annotation[] annotations = mth.getDeclaredAnnotations();
                                    for (Annotation ann : annotations) {
                                        String annName = ann.annotationType().getName();

                                        if (annName.equals("org.springframework.web.bind.annotation.GetMapping")) {
                                            GetMapping getMapping = (GetMapping) ann;
                                            // value and path are alternatives, so the first
                                            // non-empty one is used.
                                            String[] vv = getMapping.value().length > 0 ? getMapping.value() : getMapping.path();
                                            if(vv.length == 0) {
                                                String test = "oo";
                                                System.out.println("这里有问题");
                                            }
                                            // With no path at all the url is empty and becomes "/"
                                            // below.
                                            String url = vv.length > 0 ? vv[0] : "";
                                            if(url == null || url.isEmpty() || url.equalsIgnoreCase("null")) {
                                                String test = "oo";
                                                System.out.println("这里有问题");
                                            }

                                            if(!url.startsWith("/")) {
                                                url = "/" + url;
                                            }

                                            // Cuts from the character before the first brace, so
                                            // /detail/{id} becomes /detail and /{id} becomes an
                                            // empty string.
                                            if(url.contains("{")) {
                                                int ii = url.indexOf("{");
                                                url = url.substring(0, ii-1);
                                            }

                                            // For com.a.BController and /detail the code becomes
                                            // com:a:BController:detail; the class prefix path is
                                            // not part of the code.
                                            String code = classFullName + url;
                                            code = code.replace(".", ":");
                                            code = code.replace("/", ":");

                                            info.code = code;
                                            info.url = url;
                                        }

                                        // Same handling as GetMapping; if a method carries both,
                                        // whichever annotation is processed last sets code and
                                        // url.
                                        if(annName.equals("org.springframework.web.bind.annotation.PostMapping")) {
                                            PostMapping postMapping = (PostMapping)ann;
                                            String[] vv = postMapping.value().length > 0 ? postMapping.value() : postMapping.path();
                                            if(vv.length == 0) {
                                                String test = "oo";
                                                System.out.println("这里有问题");
                                            }
                                            String url = vv.length > 0 ? vv[0] : "";
                                            if(url == null || url.isEmpty() || url.equalsIgnoreCase("null")) {
                                                String test = "oo";
                                                System.out.println("这里有问题");
                                            }

                                            if(!url.startsWith("/")) {
                                                url = "/" + url;
                                            }

                                            if(url.contains("{")) {
                                                int ii = url.indexOf("{");
                                                url = url.substring(0, ii-1);
                                            }

                                            String code = classFullName + url;
                                            code = code.replace(".", ":");
                                            code = code.replace("/", ":");

                                            info.code = code;
                                            info.url = url;
                                        }

                                        // 补充说明
                                        if(annName.equals("io.swagger.annotations.ApiOperation")) {
                                            ApiOperation apiOperation = (ApiOperation) ann;
                                            String vv = apiOperation.value();
                                            // A blank value or the literal text null gets a
                                            // placeholder asking for a description.
                                            if(vv == null || vv.isEmpty() || vv.equalsIgnoreCase("null")) {
                                                info.name = "需要通过ApiOperation补充接口功能描述";
                                            }else {
                                                info.name = vv;
                                            }
                                        }
                                    }

                                    // A null url means no GetMapping or PostMapping was found, so
                                    // the method is dropped even if it has ApiOperation.
                                    if(info.url != null) {
                                        // For prefix /v1/user and url /detail the stored path is
                                        // /v1/user/detail.
                                        String url = prefix + info.url;
                                        if(!url.startsWith("/")) {
                                            url = "/" + url;
                                        }
                                        info.url = url;

                                        // Covers mapped methods with no ApiOperation at all.
                                        if(info.name == null || info.name.isEmpty() || info.name.equalsIgnoreCase("null")) {
                                            info.name = "需要补充ApiOperation";
                                        }
                                        apiInfos.add(info);
                                    }
                                }
                            }

                        } catch (ClassNotFoundException e) {
                            // The stack trace is printed and the scan moves on to the next file.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
