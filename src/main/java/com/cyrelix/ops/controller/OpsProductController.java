/*
 * A REST controller that manages product images stored in a MinIO bucket. It covers page setup,
 * listing, labels, several upload routes, single-file replacement, renaming and deletion. Upload
 * routes copy multipart files into a UUID-named folder under the working directory.
 * checkProductResourceAvailable then keeps only files whose name before the first underscore
 * matches a product, and asyncFileProcess runs putObject for each kept file on the pdtResourcePool
 * executor. putObject detects the real type with Tika, checks size rules, and stores the original
 * plus large, normal, small and micro copies. Progress goes to the user's SSE channel, keyed by
 * login token, and all records are batch-saved once the last file finishes.
 */
package com.cyrelix.ops.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.lannolin.commons.minio.MinioSimpleTemplate;
import cn.lannolin.spring.boot.minio.autoconfig.MinioProperties;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.manager.UserManager;

import com.cyrelix.common.enums.ExceptionEnum;
import com.cyrelix.common.exception.BusinessException;
import com.cyrelix.common.util.utils.JsonUtils;
import com.cyrelix.core.VelocityParamHelper;
import com.cyrelix.ops.base.I18NShortEnum;
import com.cyrelix.ops.base.model.PagerResult;
import com.cyrelix.ops.base.model.ResponseMessage;
import com.cyrelix.ops.base.sse.SseHelper;
import com.cyrelix.ops.base.sse.SseNotifyEventPublisherAware;
import com.cyrelix.ops.model.ad.AdSql;
import com.cyrelix.ops.model.image.ImageInfo;
import com.cyrelix.ops.model.image.ImageResourceExtInfo;
import com.cyrelix.ops.model.image.ImageRotateEnum;
import com.cyrelix.ops.model.image.ImageUtil;
import com.cyrelix.ops.model.mresource.InitData;
import com.cyrelix.ops.model.mresource.MResource;
import com.cyrelix.ops.model.mresource.MResourceLaw;
import com.cyrelix.ops.model.mresource.MinioSseMessage;
import com.cyrelix.ops.model.mresource.OssSetting;
import com.cyrelix.ops.model.mresource.PageInitSetting;
import com.cyrelix.ops.model.mresource.PageRoleSetting;
import com.cyrelix.ops.model.mresource.ProductInfo;
import com.cyrelix.ops.model.mresource.ProductResource;
import com.cyrelix.ops.model.mresource.ProductSearch;
import com.cyrelix.ops.model.mresource.ResourceDownload;
import com.cyrelix.ops.model.mresource.ResourceModuleEnum;
import com.cyrelix.ops.service.OpsService;
import com.cyrelix.ops.service.PortalService;
import com.alibaba.druid.support.json.JSONUtils;

import io.minio.messages.Item;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import lombok.SneakyThrows;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.filters.Flip;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Fields hold only injected collaborators and constant names, so each request builds its own temp
 * folder, progress messages and result lists. Concurrent uploads from different users therefore
 * share no mutable state through this class.
 */
@Api(value = "product-ops", tags = "商品运维")
@RestController
@RequestMapping("/ops/product")
public class OpsProductController {

    private static final Logger log = LoggerFactory.getLogger(OpsProductController.class);

    /**
     * Supplies the single bucket name that every object read, write, copy and delete in this
     * controller uses.
     */
    @Autowired
    private MinioProperties minioProperties;

    @Autowired
    MinioSimpleTemplate minioTemplate;

    /**
     * Executor on which putObject runs, one task per uploaded file. The completion callbacks in
     * asyncFileProcess are scheduled with whenCompleteAsync and no executor, so they run on the
     * common fork-join pool, not here.
     */
    @Resource(name = "pdtResourcePool")
    private ExecutorService pdtResourcePool;

    /**
     * Sends progress and error messages to a client session. Most calls pass the login token as
     * the session key.
     */
    @Resource
    private SseHelper sseHelper;

    @Autowired
    private PortalService portalService;

    @Autowired
    private OpsService opsService;

    @Resource
    private SseNotifyEventPublisherAware sseNotifyEventPublisherAware;

    /**
     * Folder names for the size variants. A variant's object key is the product module code, a
     * slash, one of these names, a slash and the file name; the original sits directly under the
     * module code.
     */
    final String largeFile = "large";
    final String middleFile = "normal";
    final String smallFile = "small";
    final String microFile = "micro";

    /**
     * The leading empty entry stands for the original image at the module root.
     * removeProductAllOssItem and changeProductAllOssItemName loop over all five entries, so every
     * stored variant is removed or renamed together.
     */
    final String[] targets = {"", largeFile, middleFile, smallFile, microFile};

    /**
     * Upper-case image suffixes that may be uploaded. putObject upper-cases the detected suffix
     * before checking it, and the archive route uses it with a case-insensitive suffix filter, so
     * "photo.Png" passes both.
     */
    List<String> allowImageSuffix = Arrays.asList("PNG", "JPG", "JPEG");

    /**
     * Builds the settings the image page needs at startup. It runs three named AD SQL queries with
     * velocity parameters built from the user, loads OssSetting and resolves the user's group
     * names. getOssSetting throws a BusinessException when the stored setting cannot be parsed,
     * which fails the whole call.
     */
    @ApiOperation(value = "图片管理-初始化用户参数")
    @PostMapping("/init")
    public ResponseMessage<PageInitSetting> setCustomer(@RequestBody InitData initData) {

        UserLoginInfo loginUser = UserManager.getUserLoginInfo();

        Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam(loginUser.getUserInfo());

        // Customer data is optional. When present it must be a JSON object; it is stored on the
        // login object and merged into the velocity parameters so the three queries below see it.
        // listProductByLabelId later reads it back through getCustomer().
        if (StringUtils.isNotBlank(initData.getCustomer())){
            Map<String, Object> customData = JsonUtils.parseMap(initData.getCustomer(), String.class, Object.class);
            loginUser.setCustomer(customData);
            VelocityParamHelper.addCustomerVelocityParam(vcparam, customData);
        }

        // 查询过滤框内容
        String filterDataSql = "leap_ops_product_filter_data";
        List<Map<String, Object>> filterData = portalService.getDataByAdSql(filterDataSql, vcparam);
        // 查询过滤框配置
        String filterSettingSql = "leap_ops_product_filter_setting";
        Map<String, Object> filterSetting = portalService.getSettingObjectByAdSql(filterSettingSql, vcparam);
        // 查询角色配置
        String roleSettingSql = "leap_ops_product_role_setting";
        String roleSettingStr = portalService.getSettingByAdSql(roleSettingSql, vcparam);
        // The role setting comes back as a JSON array string and is parsed into one
        // PageRoleSetting per element.
        List<PageRoleSetting> roleSettings = JsonUtils.parseList(roleSettingStr, PageRoleSetting.class);

        OssSetting ossSetting = this.getOssSetting(loginUser);

        //查询群组
        String sql = "select groups.name from groupuser ,groups where groupuser.groupid=groups.id and groupuser.userid=?";
        // Parameterised by user id. Each returned row is expected to carry the group name under
        // the "name" key.
        List<Map<String, Object>> groups = portalService.execNormalSql(sql, loginUser.getUserId());
        List<String> groupNames = new ArrayList<>();
        // Group names are chosen in this order: real groups when any row exists, where
        // String.valueOf turns a null name into "null"; otherwise the single name "root" for user
        // id 893 or a user named "root"; otherwise the single name "undefined". The list is never
        // empty.
        if(groups!=null && groups.size() > 0){
            groupNames = groups.stream().map(g -> String.valueOf(g.get("name"))).collect(Collectors.toList());
        }else if(loginUser.getUserId() == 893L || loginUser.getUserInfo().getName().equals("root")){
            groupNames = Collections.singletonList("root");
        }else{
            groupNames = Collections.singletonList("undefined");
        }

        // ossPath and autoRename come from the stored OssSetting, so changing that AD SQL entry
        // changes what the client sees without touching this code.
        PageInitSetting dynamicSearch = PageInitSetting.builder()
                .ossPath(ossSetting.getPath())
                .filterData(filterData)
                .filterSetting(filterSetting)
                .groupNames(groupNames)
                .pageRoleSettings(roleSettings)
                .autoRename(ossSetting.getPageSetting().isAutoRename())
                .build();
        return ResponseMessage.ok(dynamicSearch);

    }

    /**
     * Returns the stored path of every resource tied to a label, plus the page size from
     * OssSetting, so the client can download them in pages. Velocity parameters carry the language
     * short code, the label id and any customer data saved by the init call.
     */
    @ApiOperation(value = "图片管理-获取所有可管理商品")
    @GetMapping("/download/list/{labelId}")
    @ApiImplicitParam(name = "labelId", value = "标签ID", required = true, dataType = "Integer", paramType = "path")
    public ResponseMessage<ResourceDownload> listProductByLabelId(@PathVariable(name = "labelId") Integer labelId) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();

        OssSetting ossSetting = this.getOssSetting(loginUser);

        String listSql = "leap_ops_product_download_data";
        Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam(I18NShortEnum.convert(loginUser.getLanguage()));
        VelocityParamHelper.addCustomerVelocityParam(vcparam, "labelId", labelId);
        if(loginUser.getCustomer() != null && loginUser.getCustomer().size() > 0){
            VelocityParamHelper.addCustomerVelocityParam(vcparam, loginUser.getCustomer());
        }
        List<MResource> mResources = portalService.getDataByAdSql(listSql, vcparam, MResource.class);

        // collect on a parallel stream of a list keeps the list's order, so paths come back in the
        // query's row order.
        List<String> list = mResources.parallelStream().map(MResource::getPathName).collect(Collectors.toList());

        ResourceDownload resourceDownload = ResourceDownload.builder().pageSize(ossSetting.getPageSetting().getPageSize())
                .pathList(list)
                .build();
        return ResponseMessage.ok(resourceDownload);
    }

    /**
     * Paging and filtering happen entirely in OpsService.listProduct for the current user.
     */
    @ApiOperation(value = "图片管理-获取所有可管理商品")
    @PostMapping("/list")
    @ApiImplicitParam(name = "productSearch", value = "商品名称", required = false, dataType = "ProductSearch", paramType = "payload")
    public ResponseMessage<PagerResult<ProductInfo>> allProductImg(@RequestBody ProductSearch productSearch) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();

        return ResponseMessage.ok(opsService.listProduct(loginUser, productSearch));
    }

    @ApiOperation(value = "图片管理-获取所有规则")
    @GetMapping("/laws")
    public ResponseMessage<List<MResourceLaw>> getLaws() {
        return ResponseMessage.ok(opsService.listLaw());
    }

    /**
     * The check runs in OpsService for the current user; each map in the list describes one
     * result.
     */
    @ApiOperation(value = "图片管理-检查图片规则")
    @GetMapping("/check")
    public ResponseMessage<List<HashMap>> checkLaws(){
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        return ResponseMessage.ok(opsService.checkProductResource(loginUser));
    }

    @ApiOperation(value = "图片管理-获取单个商品的所有资源")
    @GetMapping("/list/{productName}")
    @ApiImplicitParam(name = "productName", value = "商品名称", required = true, dataType = "String", paramType = "path")
    public ResponseMessage<List<ProductResource>> listProductResource(@PathVariable String productName) {
        // Only the login lookup runs here; its value is not used and the resource list depends on
        // the product name alone.
        UserManager.getUserLoginInfo();
        List<ProductResource> resources = opsService.listProductResource(productName);

        return ResponseMessage.ok(resources);
    }

    /**
     * Renames a product by copying each of its stored objects, in all five size folders, to a key
     * with the new name, then updating database references. If any copy fails a BusinessException
     * stops the call before references change. Copies made up to that point remain, and the old
     * objects are not removed by this method.
     */
    @ApiOperation(value = "图片管理-更换")
    @GetMapping("/change/{productName}/{newProductName}")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "productName", value = "商品名称", required = true, dataType = "String", paramType = "path"),
                    @ApiImplicitParam(name = "productName", value = "新商品名称", required = true, dataType = "String", paramType = "path")
            }
    )
    public ResponseMessage changeProductName(@PathVariable String productName, @PathVariable String newProductName) {
        UserManager.getUserLoginInfo();
        String bucketName = minioProperties.getBucket();
        this.changeProductAllOssItemName(productName, newProductName);
        opsService.changeResourceRef(ResourceModuleEnum.PRODUCT, productName, newProductName);
        return ResponseMessage.ok();
    }

    /**
     * Replaces the labels on one product through OpsService.putLabel, keyed by the product name in
     * the body.
     */
    @ApiOperation(value = "图片管理-设置资源属性[cover=封面，slide=滑动3d图]")
    @PutMapping("/set")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "resource", value = "上传的商品名称", required = true, dataType = "String", paramType = "path")
            }
    )
    public ResponseMessage setProductResource(@RequestBody ProductResource resource) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        opsService.putLabel(loginUser, resource.getProductName(), resource.getLabels());
        return ResponseMessage.ok();
    }

    /**
     * Uploads many files at once, keeping their names. Each file must be named after an existing
     * product the user can manage, e.g. "abc_2.png" for product "abc". The response returns as
     * soon as files are copied and filtered; storage and database writes finish later and report
     * through SSE.
     */
    @ApiOperation(value = "批量上传资源，多选文件")
    @PostMapping(value = "/resource")
    @ApiImplicitParam(name = "files", value = "上传资源列表", required = true, dataType = "List<MultipartFile>", paramType = "form")
    public ResponseMessage uploadResource(@RequestBody MultipartFile[] files) throws Exception {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        // The INIT message must go first: it carries the map from error codes to messages that the
        // client uses to read errorType fields in the messages that follow.
        sendInitSseMessage(loginUser);

        String tempFileName = UUID.randomUUID().toString();
        // A fresh UUID folder per request keeps two uploads with the same file names from
        // overwriting each other.
        String destinationPath = System.getProperty("user.dir") + File.separator + "upload" + File.separator + tempFileName;

        File tempDest = new File(destinationPath);
        if (!tempDest.exists()) {
            tempDest.mkdirs();
        }
        // Deletion is only registered for JVM exit, so the copied files stay on disk until then.
        // This matters: asyncFileProcess reads them after this method has returned.
        FileUtils.forceDeleteOnExit(tempDest);

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("COPY").step(0.1).message("BEGIN COPY").build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        List<File> upList = new ArrayList<>();
        Map<String, String> contrast = new HashMap<>();
        int indx = 0;
        // A double so indx / total is a fractional division; the third of four files gives step
        // 0.75, whereas int division would give 0.
        double total = files.length;
        for (MultipartFile file : files) {
            indx++;
            String fileName = file.getOriginalFilename();
            // Rejects names that would land outside the temp folder, such as "../x.png", before
            // anything is written.
            File transFile = resolveInsideDir(tempDest, fileName);

            file.transferTo(transFile);
            FileUtils.forceDeleteOnExit(transFile);
            upList.add(transFile);
            minioSseMessage.setStep(indx / total);
            minioSseMessage.setMessage("FINISH COPY:" + indx);
            sseHelper.send(loginUser.getToken(), minioSseMessage);
            // Both sides of the CONTRAST map are the original name, because this route does not
            // rename files.
            contrast.put(file.getOriginalFilename(), fileName);
        }

        minioSseMessage.setStep(1.0);
        minioSseMessage.setMessage("END COPY");
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        minioSseMessage = MinioSseMessage.builder().type("CONTRAST").step(1.0).message(JSONUtils.toJSONString(contrast)).build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        // No product list is passed, so every product the user can manage is accepted. Unmatched
        // files are dropped and reported as a CHECK failure.
        upList = checkProductResourceAvailable(upList);

        // asyncFileProcess only schedules work, so upload errors after this point reach the client
        // over SSE, not in this response.
        if (upList != null && upList.size() > 0) {
            this.asyncFileProcess(loginUser, upList);
        }
        return ResponseMessage.ok();
    }


    /**
     * Replaces one stored resource with an uploaded file and waits for it. The upload is saved
     * under the target's name, so the product and prefix come from the target. putObject may still
     * change the suffix to match the detected content, and the old objects are then removed. The
     * client always gets a ProductResource back, built from the target when the upload failed.
     */
    @ApiOperation(value = "替换商品单个资源")
    @PatchMapping(value = "/resource/replace")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "target", value = "被替换目标(file Name)", required = true, dataType = "String", paramType = "form"),
            @ApiImplicitParam(name = "file", value = "上传资源列表", required = true, dataType = "File", paramType = "form")
    })
    @SneakyThrows
    public ResponseMessage<ProductResource> replaceResource(@RequestParam(value = "target") String target, @RequestParam MultipartFile file) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        this.sendInitSseMessage(loginUser);

        String bucket = minioProperties.getBucket();
        String sseSessionKey = loginUser.getToken();

        String tempFileName = UUID.randomUUID().toString();
        String destinationPath = System.getProperty("user.dir") + File.separator + "upload" + File.separator + tempFileName;
        File tempDest = new File(destinationPath);
        if (!tempDest.exists()) {
            tempDest.mkdirs();
        }
        FileUtils.forceDeleteOnExit(tempDest);

        Map<String, String> contrast = new HashMap<>();
        // The CONTRAST map here goes from the target name to the uploaded file's original name,
        // the reverse of the direction used by the auto-rename route.
        contrast.put(target, file.getOriginalFilename());

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("CONTRAST").step(1.0).message(JSONUtils.toJSONString(contrast)).build();
        sseHelper.send(sseSessionKey, minioSseMessage);

        // Tells the client exactly one file will be processed, matching the TOTAL message
        // asyncFileProcess sends for batches.
        MinioSseMessage totalSseMessage = MinioSseMessage.builder().type("UPLOAD").ring("TOTAL").step(0.0).message(String.valueOf(1)).build();
        sseHelper.send(sseSessionKey, totalSseMessage);

        MinioSseMessage stepMessage = MinioSseMessage.builder().type("UPLOAD").ring("ALL").step(0.1).message("BEGIN").build();
        sseHelper.send(sseSessionKey, stepMessage);

        // Registering deletion before transferTo is harmless because the file is only removed at
        // JVM exit.
        File transFile = resolveInsideDir(tempDest, target);
        FileUtils.forceDeleteOnExit(transFile);
        file.transferTo(transFile);

        OssSetting ossSetting = this.getOssSetting(loginUser);

        // putObject does not throw for processing failures; it records the message in getError()
        // and has already sent an ERROR SSE message.
        MResource resource = putObject(sseSessionKey, transFile, bucket, ossSetting);

        // These values, all derived from the target name, are what the client receives if the
        // upload failed, e.g. target "abc_1.png" gives pathName "/<module>/normal/abc_1.png",
        // prefix "abc_1", suffix "png" and product "abc".
        ProductResource ret = new ProductResource();
        ret.setPathName(this.assemblyFullPath(target));
        ret.setFilename(target);
        ret.setPrefix(FileUtil.getPrefix(target));
        ret.setSuffix(FileUtil.getSuffix(target));
        ret.setProductName(getMainName(target));
        try {
            // Only a successful upload overwrites the defaults with the stored names and updates
            // the database row that pointed at the target.
            if (StringUtils.isBlank(resource.getError())) {
                ret.setProductName(resource.getRef());
                ret.setPathName(resource.getPathName());
                ret.setFilename(resource.getFilename());
                ret.setPrefix(resource.getPrefix());
                ret.setSuffix(resource.getSuffix());
                resource.setModifieddate(new Date());
                resource.setModifierid(Math.toIntExact(loginUser.getUserId()));
                opsService.updateResourcePathName(ResourceModuleEnum.PRODUCT, target, resource);
                // A different filename means the detected type changed the suffix, e.g.
                // "abc_1.png" whose bytes are another image type. The objects under the old name
                // are then deleted across all size folders; when the names match, the new objects
                // have already overwritten the old ones.
                if (!resource.getFilename().equalsIgnoreCase(target)) {
                    removeProductAllOssItem(target);
                }
            }
        } catch (Exception ex) {
            log.error("process async upload error: {}", ex.getMessage());
            MinioSseMessage message = MinioSseMessage.builder().type("EXCEPTION").build();
            message.setError(ex.getMessage());
            sseHelper.send(sseSessionKey, message);
            if (!(ex instanceof BusinessException)) {
                throw new BusinessException(ExceptionEnum.OSS_PROCESS_ERROR, "业务执行异常，出现不可预料的情况");
            }
        }

        // The same step message object is sent twice, first for this element and then, with the
        // key cleared, as the overall FINISH ALL.
        stepMessage.setStep(1.0);
        stepMessage.setKey(resource.getFilename());
        stepMessage.setMessage("FINISH ELEMENT");
        sseHelper.send(sseSessionKey, stepMessage);
        stepMessage.setKey("");
        stepMessage.setStep(1.0);
        stepMessage.setMessage("FINISH ALL");
        sseHelper.send(sseSessionKey, stepMessage);

        return ResponseMessage.ok(ret);
    }

    @ApiOperation(value = "删除标签")
    @DeleteMapping("/label/{labelId}")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "labelId", value = "标签ID", required = true, dataType = "Integer", paramType = "path")
            }
    )
    public ResponseMessage removeLabel(@PathVariable Integer labelId) {
        opsService.deleteLabel(labelId);
        return ResponseMessage.ok();
    }

    /**
     * Uploads files for one named product without renaming them. Files whose name does not start
     * with that product name before the first underscore are dropped and reported.
     */
    @ApiOperation(value = "批量上传单商品资源，不会重命名文件名")
    @PostMapping(value = "/resource/{productName}")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "files", value = "上传资源列表", required = true, allowMultiple = true, dataType = "MultipartFile", paramType = "form"),
            @ApiImplicitParam(name = "productName", value = "上传的商品名称", required = true, dataType = "String", paramType = "path")
    })
    @SneakyThrows
    public ResponseMessage uploadResource(@RequestBody MultipartFile[] files, @PathVariable String productName) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        this.sendInitSseMessage(loginUser);

        String tempFileName = UUID.randomUUID().toString();
        String destinationPath = System.getProperty("user.dir") + File.separator + "upload" + File.separator + tempFileName;
        File tempDest = new File(destinationPath);
        if (!tempDest.exists()) {
            tempDest.mkdirs();
        }
        FileUtils.forceDeleteOnExit(tempDest);

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("COPY").step(0.1).message("BEGIN COPY").build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        List<File> upList = new ArrayList<>();
        Map<String, String> contrast = new HashMap<>();
        int indx = 0;
        double total = files.length;

        List<String> fileNameList = new ArrayList<>();

        for (MultipartFile file : files) {
            indx++;
            String fileName = file.getOriginalFilename();

            // 同名（不含后缀）文件只保留第一个
            String prefix = FileUtil.getPrefix(fileName);
            // Only the first file for each name without suffix is kept, e.g. "abc_1.png" then
            // "abc_1.jpg" keeps only the png. Skipped files still advance the progress count and
            // appear in the CONTRAST map.
            if (!fileNameList.contains(prefix)) {
                File transFile = resolveInsideDir(tempDest, fileName);
                file.transferTo(transFile);
                FileUtils.forceDeleteOnExit(transFile);
                fileNameList.add(prefix);
                upList.add(transFile);
            }

            minioSseMessage.setStep(indx / total);
            minioSseMessage.setMessage("FINISH COPY:" + indx);
            sseHelper.send(loginUser.getToken(), minioSseMessage);

            contrast.put(file.getOriginalFilename(), fileName);
        }

        minioSseMessage.setStep(1.0);
        minioSseMessage.setMessage("END COPY");
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        minioSseMessage = MinioSseMessage.builder().type("CONTRAST").step(1.0).message(JSONUtils.toJSONString(contrast)).build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        // Restricts matching to this one product, e.g. "abc_1.png" passes for product "abc" while
        // "xyz_1.png" is ignored and reported.
        upList = this.checkProductResourceAvailable(upList, Arrays.asList(productName));

        if (upList != null && upList.size() > 0) {
            this.asyncFileProcess(loginUser, upList);
        }
        return ResponseMessage.ok();
    }


    /**
     * Uploads files for one product and renames each to the product name, an underscore, six
     * random characters and the original suffix. The main name of every renamed file is therefore
     * the product name, as long as that name has no underscore, so all files pass the product
     * check.
     */
    @ApiOperation(value = "批量上传单商品资源，自动重命名文件名")
    @PostMapping(value = "/auto-resource/{productName}")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "files", value = "上传资源列表", required = true, allowMultiple = true, dataType = "MultipartFile", paramType = "form"),
            @ApiImplicitParam(name = "productName", value = "上传的商品名称", required = true, dataType = "String", paramType = "path")
    })
    @SneakyThrows
    public ResponseMessage uploadResourceAutoReName(@RequestBody MultipartFile[] files, @PathVariable String productName) {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        this.sendInitSseMessage(loginUser);

        String tempFileName = UUID.randomUUID().toString();
        String destinationPath = System.getProperty("user.dir") + File.separator + "upload" + File.separator + tempFileName;
        File tempDest = new File(destinationPath);
        if (!tempDest.exists()) {
            tempDest.mkdirs();
        }
        FileUtils.forceDeleteOnExit(tempDest);

        int indx = 0;

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("COPY").step(0.1).message("BEGIN COPY").build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        double total = files.length;

        HashMap<String, String> contrast = new HashMap<>();

        for (MultipartFile file : files) {
            indx++;

            String fileName = file.getOriginalFilename();

            // The suffix keeps its dot. A name without any dot gives lastIndexOf -1, and
            // substring(-1) throws, failing the whole request.
            String suffix = fileName.substring(fileName.lastIndexOf("."));

            // e.g. product "abc" and upload "photo.JPG" become "abc_" plus six random characters
            // plus ".JPG".
            String newFileName = productName + "_" + RandomUtil.randomString(6) + suffix;

            File transFile = resolveInsideDir(tempDest, newFileName);

            file.transferTo(transFile);

            minioSseMessage.setStep(indx / total);
            minioSseMessage.setMessage("FINISH COPY:" + indx);
            sseHelper.send(loginUser.getToken(), minioSseMessage);

            // The CONTRAST map goes from the new name to the original, so the client can show
            // which upload became which stored file.
            contrast.put(newFileName, fileName);
        }

        minioSseMessage.setStep(1.0);
        minioSseMessage.setMessage("END COPY");
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        minioSseMessage = MinioSseMessage.builder().type("CONTRAST").step(1.0).message(JSONUtils.toJSONString(contrast)).build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        // Files are collected by listing the temp folder, not inside the loop. Only the top level
        // is read, which is where every renamed file was written.
        Collection<File> upList = FileUtils.listFiles(tempDest, null, false);

        upList = this.checkProductResourceAvailable(upList, Arrays.asList(productName));

        if (upList != null && upList.size() > 0) {
            this.asyncFileProcess(loginUser, upList);
        }

        return ResponseMessage.ok();
    }


    /**
     * Accepts a zip of images, unpacks it, keeps png, jpg and jpeg files at any depth, drops
     * repeats by name without suffix, filters them against all manageable products and uploads the
     * rest asynchronously. An archive with no usable images still returns ok, with the problem
     * reported over SSE.
     */
    @ApiOperation(value = "批量上传资源-archive")
    @PostMapping(value = "/resource/archive")
    @ApiImplicitParam(name = "archive", value = "上传资源包", required = true, dataType = "File", paramType = "body")
    public ResponseMessage uploadResourceArchives(@RequestBody MultipartFile archive) throws IOException {
        UserLoginInfo loginUser = UserManager.getUserLoginInfo();
        this.sendInitSseMessage(loginUser);

        // The INIT message has already gone out, so the client is ready to receive errors even
        // when the archive is missing.
        if (archive == null) {
            return ResponseMessage.error("empty archive");
        }

        String tempFileName = UUID.randomUUID().toString();
        // The archive is written to the system temp folder, while its contents go under the
        // working directory's "unzip" folder, both named with the same UUID.
        File zip = File.createTempFile(tempFileName, ".temp");
        zip.deleteOnExit();
        archive.transferTo(zip);

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("UNZIP").key(archive.getOriginalFilename()).step(0.1).message("BEGIN UNZIP").build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        String destinationPath = System.getProperty("user.dir") + File.separator + "unzip" + File.separator + tempFileName;
        File tempDest = new File(destinationPath);

        ZipFile zipFile = new ZipFile(zip);

        // zip4j creates the target folder as needed, so tempDest need not exist beforehand.
        zipFile.extractAll(destinationPath);
        zipFile.getFile().deleteOnExit();
        FileUtils.forceDeleteOnExit(zipFile.getFile());
        minioSseMessage.setStep(1.0);
        minioSseMessage.setMessage("END UNZIP");
        sseHelper.send(loginUser.getToken(), minioSseMessage);

        // The suffix filter matches case-insensitively and TrueFileFilter descends into every
        // subfolder, so images nested in folders inside the zip are found.
        Collection<File> files = FileUtils.listFiles(tempDest, new SuffixFileFilter(allowImageSuffix, IOCase.INSENSITIVE), TrueFileFilter.INSTANCE);

        List<String> fileNameList = new ArrayList<>();
        List<File> finalList = new ArrayList<>();

        // When two images share a name without suffix, even in different subfolders, only the
        // first in listing order is kept.
        files.forEach(file -> {
            String prefix = FileUtil.getPrefix(file.getName());
            if (!fileNameList.contains(prefix)) {
                fileNameList.add(prefix);
                finalList.add(file);
            }
        });

        // Nothing usable was found. The existing UNZIP message is reused as an EXCEPTION with ring
        // ARCHIVE, and no upload starts.
        if (finalList.size() < 1) {
            minioSseMessage.setType("EXCEPTION");
            minioSseMessage.setRing("ARCHIVE");
            minioSseMessage.setError("empty resource ");
            sseHelper.send(loginUser.getToken(), minioSseMessage);
        } else {
            // With no product list passed, every product the user can manage is accepted.
            files = checkProductResourceAvailable(finalList);
            if (files != null && finalList.size() > 0) {
                this.asyncFileProcess(loginUser, files);
            }
        }
        return ResponseMessage.ok();
    }


    /**
     * Convenience form that matches against all products the current user can manage.
     */
    private List<File> checkProductResourceAvailable(Collection<File> fileList) {
        return checkProductResourceAvailable(fileList, null);
    }

    /**
     * Resolves a file name inside baseDir and returns the canonical result. Null, empty or "."
     * resolve to the folder itself and are rejected, as is any name that ends up outside it, e.g.
     * "../../x.png". Path.startsWith compares whole path parts, so a sibling folder "/tmp/up2" is
     * not taken as inside "/tmp/up".
     */
    private File resolveInsideDir(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File resolved = new File(base, name == null ? "" : name).getCanonicalFile();
        if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
            throw new BusinessException(ExceptionEnum.OSS_PROCESS_ERROR, "无效的文件名: " + name);
        }
        return resolved;
    }

    /**
     * Keeps the files whose main name is in the given product list, or in the user's full product
     * list when the given list is null or empty. Example: products ["abc"] with files "abc_1.png"
     * and "xyz.png" keeps "abc_1.png" and reports ["xyz.png"]. A CHECK message is sent only when
     * something was ignored: FAIL with the ignored names, and FAIL ALL as a second message when
     * every file was ignored. The result may be empty.
     */
    public List<File> checkProductResourceAvailable(Collection<File> fileList, List<String> productNameList) {

        UserLoginInfo loginUser = UserManager.getUserLoginInfo();

        if (productNameList == null || productNameList.size() < 1) {
            productNameList = opsService.listAllProduct(loginUser).parallelStream().map(ProductInfo::getName).collect(Collectors.toList());
        }
        List<String> ignoreList = new ArrayList<>();
        // A copy of the possibly reassigned parameter, so the lambda below captures an effectively
        // final variable.
        List<String> finalProductNameList = productNameList;
        List<File> files = fileList.parallelStream().filter(file -> {
            String productName = getMainName(file.getName());
            boolean flag = !finalProductNameList.contains(productName);
            log.info("product: " + productName + ",flag: " + flag);
            if (flag) {
                ignoreList.add(file.getName());
            }
            return !flag;
        }).collect(Collectors.toList());


        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("CHECK").step(1.0).message("SUCCESS").build();
        if (ignoreList.size() > 0) {

            minioSseMessage.setMessage("FAIL");
            minioSseMessage.setErrorType(ExceptionEnum.OSS_RESOURCE_NO_MATCH_ERROR.getCode());
            minioSseMessage.setError(JsonUtils.toJson(ignoreList));
            sseHelper.send(loginUser.getToken(), minioSseMessage);
            if (ignoreList.size() == fileList.size()) {
                minioSseMessage.setMessage("FAIL ALL");
                minioSseMessage.setError("FAIL ALL");
                sseHelper.send(loginUser.getToken(), minioSseMessage);
            }
        }
        return files;
    }


    /**
     * Returns the text before the first underscore of the name without its suffix, e.g.
     * "abc_front_2.png" gives "abc" and "abc.png" gives "abc". Blank input gives "", and so does a
     * name starting with an underscore, because the first split part is empty. This is the rule
     * that ties a file to a product everywhere in this class.
     */
    public String getMainName(String fileName) {
        if (StringUtils.isNotBlank(fileName)) {
            fileName = FileUtil.getPrefix(fileName);
            return fileName.split("_")[0];
        }
        return "";
    }

    /**
     * Starts one putObject task per file on pdtResourcePool and returns without waiting for them.
     * Each completion callback holds the lock on resourceBatchList, so the counter, list, set and
     * shared step message are updated one file at a time. The callback that brings the count to
     * the file total saves every successful resource in one batch and sends FINISH ALL.
     */
    public void asyncFileProcess(UserLoginInfo loginUser, Collection<File> files) {
        String sseSessionKey = loginUser.getToken();
        // A double, so the TOTAL message shows the count as a decimal string, e.g. "3.0", and
        // index / total below is a fraction.
        double total = files.size();

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("UPLOAD").ring("TOTAL").step(0.0).message(String.valueOf(total)).build();
        sseHelper.send(sseSessionKey, minioSseMessage);

        AtomicInteger finish = new AtomicInteger();

        minioSseMessage = MinioSseMessage.builder().type("UPLOAD").ring("ALL").step(0.0).message("BEGIN").build();
        sseHelper.send(sseSessionKey, minioSseMessage);


        List<MResource> resourceBatchList = new ArrayList<>();
        // Tracks stored file names so two inputs that end up with the same detected name, e.g.
        // "abc_1.jpeg" and "abc_1.jpg" both stored as one name, are added to the batch only once.
        HashSet<String> fileSet = new HashSet<>();
        log.info("begin upload to minio total={}", files.size());
        MinioSseMessage stepMessage = MinioSseMessage.builder().type("UPLOAD").ring("ALL").build();

        // Loaded once on the request thread and shared by every task, so all files in a batch use
        // the same size limits and rules.
        OssSetting ossSetting = this.getOssSetting(loginUser);

        CompletableFuture[] cfs = files.stream().map(file ->
                CompletableFuture.supplyAsync(() -> this.putObject(sseSessionKey, file, minioProperties.getBucket(), ossSetting),
                        pdtResourcePool)
                        .whenCompleteAsync((resp, error) ->
                        {

                            try {
                                synchronized (resourceBatchList) {
                                int index = finish.incrementAndGet();
                                log.info("complete a pdt resource. count={}, objectName={}", finish.get(), resp);
                                // Failed files still count toward completion and get a FINISH
                                // ELEMENT message, but they are not saved; their own ERROR message
                                // was already sent by putObject.
                                if (StringUtils.isBlank(resp.getError())) {
                                    resp.setModuleName(ResourceModuleEnum.PRODUCT.getCode());
                                    resp.setCreationdate(new Date());
                                    resp.setOwnerid(Math.toIntExact(loginUser.getUserId()));
                                    if (!fileSet.contains(resp.getFilename())){
                                        resourceBatchList.add(resp);
                                        fileSet.add(resp.getFilename());
                                    }
                                }
                                stepMessage.setStep(index / total);
                                stepMessage.setKey(resp.getFilename());
                                stepMessage.setMessage("FINISH ELEMENT");
                                sseHelper.send(sseSessionKey, stepMessage);
                                // Comparing the int counter with the double total works because
                                // the total is a whole number. This branch runs exactly once, in
                                // whichever callback finishes last, so the batch write always sees
                                // every successful resource.
                                if (index == total) {
                                    opsService.batchAddResource(resourceBatchList);
                                    log.info("finish all pdt resource");
                                    stepMessage.setKey("");
                                    stepMessage.setError(null);
                                    stepMessage.setMessage("FINISH ALL");
                                    sseHelper.send(sseSessionKey, stepMessage);
                                }
                                }
                            } catch (Exception ex) {
                                log.error("process async upload error: {}", ex.getMessage());
                                MinioSseMessage message = MinioSseMessage.builder().type("EXCEPTION").build();
                                message.setError(ex.getMessage());
                                sseHelper.send(sseSessionKey, message);
                                // A rethrow here only completes this callback's future
                                // exceptionally; it does not reach the HTTP caller, which has
                                // already been answered.
                                if (!(ex instanceof BusinessException)) {
                                    throw new BusinessException(ExceptionEnum.OSS_PROCESS_ERROR, "业务执行异常，出现不可预料的情况");
                                }
                            }
                        }))
                .toArray(CompletableFuture[]::new);

        // The combined future is not joined, so the request thread moves on while uploads
        // continue.
        CompletableFuture.allOf(cfs);

    }

    /**
     * Deletes whole products: every stored object for each product name in all five size folders,
     * then the database rows for those products. Storage deletion runs first, so a failure there
     * leaves the database rows in place.
     */
    @ApiOperation(value = "批量删除商品，商品所有资源将被清空")
    @PutMapping("/resource/remove")
    @ApiImplicitParam(name = "products", value = "商品集合", required = true, dataType = "String", allowMultiple = true, paramType = "body")
    public ResponseMessage removeResource(@RequestBody String[] products) {
        UserManager.getUserLoginInfo();

        for (String productName : products) {
            this.removeProductAllOssItem(productName);
        }

        opsService.deleteResource(ResourceModuleEnum.PRODUCT, products);

        return ResponseMessage.ok();
    }

    /**
     * For each size folder, lists the objects whose key starts with
     * "<module>/<folder>/<filterString>" and deletes those that isProductItem accepts. With filter
     * "abc" it deletes "abc.png" and "abc_1.png" but keeps "abcd.png". With a full file name such
     * as "abc_1.png" it deletes just that file in each folder.
     */
    private void removeProductAllOssItem(String filterString) {
        for (String target : targets) {
            target = StringUtils.isNotBlank(target) ? (target + "/") : "";
            String ossPath = getProductResourcePath(target + filterString);
            List<Item> items = minioTemplate.fullListItem(minioProperties.getBucket(), ossPath);
            String bucketName = minioProperties.getBucket();
            for (Item item : items) {
                if (isProductItem(item.objectName(), ossPath)) {
                    minioTemplate.remove(bucketName, item.objectName());
                }
            }
        }
    }

    /**
     * For each size folder, copies every matching object to the same key with the old product path
     * replaced by the new one. Copying uses minioTemplate.compose with one source. The first
     * failing copy throws and stops the loop.
     */
    private void changeProductAllOssItemName(String productName, String newProductName) {
        for (String target : targets) {
            target = StringUtils.isNotBlank(target) ? (target + "/") : "";
            String ossPath = getProductResourcePath(target + productName);
            String newOssPath = getProductResourcePath(target + newProductName);
            List<Item> items = minioTemplate.fullListItem(minioProperties.getBucket(), ossPath);
            String bucketName = minioProperties.getBucket();
            items.forEach(item -> {
                String objectName = item.objectName();
                if (!isProductItem(objectName, ossPath)) {
                    return;
                }
                // Keeps everything after the old prefix, e.g. "<module>/large/abc_1.png" with new
                // name "xyz" becomes "<module>/large/xyz_1.png".
                String newObjectName = newOssPath + objectName.substring(ossPath.length());
                try {
                    minioTemplate.compose(bucketName, objectName, bucketName, newObjectName);
                    log.info("copy {"  + objectName + "} 2 {" + newObjectName + "} success");
                } catch (Exception e) {
                    log.error("copy {"  + objectName + "} 2 {" + newObjectName + "} fail: " + e.getMessage());
                    throw new BusinessException(ExceptionEnum.OSS_PROCESS_ERROR, "copy {" + objectName + "} fail");
                }
            });
        }
    }

    /**
     * Accepts an object when the text after ossPath is empty, starts with an underscore, or is a
     * dot followed by a suffix with no further dot. For path ".../abc": "abc_2.png" gives "_2.png"
     * and passes, "abc.png" gives ".png" and passes, "abcd.png" gives "d.png" and fails, and
     * "abc.tar.gz" gives ".tar.gz", whose last dot is not at 0, and fails.
     */
    private boolean isProductItem(String objectName, String ossPath) {
        if (objectName == null || !objectName.startsWith(ossPath)) {
            return false;
        }
        String rest = objectName.substring(ossPath.length());
        return rest.isEmpty() || rest.startsWith("_") || rest.lastIndexOf(".") == 0;
    }

    /**
     * Deletes selected resources of one product. Each item may be a full path; only its last part
     * is used to remove that file from every size folder, and then the database references are
     * removed through OpsService.deleteRefResource.
     */
    @ApiOperation(value = "单商品多选资源清空")
    @PutMapping("/resource/remove/{productName}")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "items", value = "资源文件名", required = true, dataType = "String", allowMultiple = true, paramType = "body"),
            @ApiImplicitParam(name = "productName", value = "商品名称", required = true, dataType = "String", paramType = "path")
    })
    public ResponseMessage removeResource(@PathVariable String productName, @RequestBody String[] items) {
        UserManager.getUserLoginInfo();

        for (String item : items) {
            // File.getName drops any folders, so "/<module>/normal/abc_1.png" becomes "abc_1.png",
            // the form removeProductAllOssItem expects.
            String fileName = new File(item).getName();
            this.removeProductAllOssItem(fileName);
        }

        opsService.deleteRefResource(ResourceModuleEnum.PRODUCT, productName, items);

        return ResponseMessage.ok();
    }

    /**
     * Clears product images: passes the module folder key to minioTemplate.remove as a single
     * object name, then deletes all product resource rows.
     */
    @ApiOperation(value = "清空所有商品图片资源")
    @DeleteMapping("/resource/product")
    public ResponseMessage removeProductResource() {
        UserManager.getUserLoginInfo();
        List<String> folder = new ArrayList<>();
        folder.add(ResourceModuleEnum.PRODUCT.getCode() + "/");
        minioTemplate.remove(minioProperties.getBucket(), ResourceModuleEnum.PRODUCT.getCode() + "/");
        opsService.deleteAllResource(ResourceModuleEnum.PRODUCT);
        return ResponseMessage.ok();
    }

    /**
     * Deletes every object in the bucket one by one, whatever module it belongs to. No database
     * rows are touched.
     */
    @ApiOperation(value = "清空资源")
    @DeleteMapping("/resource")
    public ResponseMessage removeResource() {
        UserManager.getUserLoginInfo();
        List<Item> items = minioTemplate.fullListItem(minioProperties.getBucket());
        for (Item item : items) {
            minioTemplate.remove(minioProperties.getBucket(), item.objectName());
        }
        return ResponseMessage.ok();
    }


    /**
     * Processes one uploaded file and returns its MResource record; it does not throw for
     * processing errors. On success the original, with orientation corrected, and four downscaled
     * copies are stored. On failure the record's error is set, an ERROR SSE message is sent, and
     * objects already stored before the failure remain. Progress for this file goes out as SUB
     * messages keyed by the uploaded file name.
     */
    public MResource putObject(String sseSessionKey, File object, String bucketName, OssSetting ossSetting) {

        // Limits are pixel targets for the shorter side of each variant; computedScale compares
        // them with min(width, height).
        OssSetting.Group group = ossSetting.getGroup();
        /*大尺寸*/
        int largeLimit = group.getLarge();
        /*普通尺寸*/
        int midLimit = group.getNormal();
        /*小尺寸*/
        int smallLimit = group.getSmall();
        /*微尺寸*/
        int microLimit = group.getMicro();

        String objectName = object.getName();
        String fileName = objectName;

        TikaConfig config = TikaConfig.getDefaultConfig();

        MResource mResource = new MResource();
        // The product reference is set before any work, so even a failed record carries the
        // product its name points to.
        mResource.setRef(getMainName(fileName));
        mResource.setModuleName(ResourceModuleEnum.PRODUCT.getCode());
        MinioSseMessage element = MinioSseMessage.builder().type("UPLOAD").ring("SUB").key(fileName).step(0.0).build();
        // The whole file is read into memory so the same bytes can be fed first to type detection
        // and then to the image decoder.
        try (InputStream inputStream = new FileInputStream(object);) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, baos);
            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            String mimeTypeName = new Tika().detect(bais);
            // The detected MIME type is looked up in Tika's repository to get its default
            // extension, e.g. ".png" for image/png, with the dot stripped below.
            MimeType mimeType = config.getMimeRepository().forName(mimeTypeName);

            String prefix = FileUtil.getPrefix(fileName);
            String suffix = mimeType.getExtension().replaceAll("\\.", "");
            // The stored name uses the detected type, not the uploaded suffix, so "abc_1.jpeg"
            // whose bytes are PNG is stored as "abc_1.png". The else branch below compares this
            // name with the upload's name.
            objectName = prefix + "." + suffix;
            String path = getProductResourcePath(objectName);

            log.info("receive a resource origin {{}} , confirm {{}} ", fileName, objectName);

            // The major type, e.g. "image" from "image/png"; it also goes into the record's
            // display field.
            String fileType = mimeTypeName.split("/")[0];

            mResource.setFilename(objectName);
            mResource.setPrefix(prefix);
            mResource.setSuffix(suffix);
            mResource.setDisplay(fileType);
            mResource.setPathName(assemblyFullPath(objectName));
            // Size in thousands of bytes with integer truncation, e.g. 2,500 bytes records 2.
            mResource.setObjectSize(FileUtil.size(object) / 1000);
            mResource.setQueueNo(getSourceQueueNo(mResource.getPrefix()));

            element.setReal(objectName);
            element.setStep(0.01);
            element.setMessage("BEGIN");
            sseHelper.send(sseSessionKey, element);
            log.info(System.currentTimeMillis() + ", send -> " + objectName + " 1%");

            // Only images whose detected suffix is png, jpg or jpeg are stored; every other file
            // goes to the else branch and becomes an error.
            if (fileType.equalsIgnoreCase("image") && allowImageSuffix.contains(suffix.toUpperCase()) ) {

                // Detection has read from the stream. ByteArrayInputStream.reset returns to its
                // mark, which by default is the start, so decoding begins at byte 0.
                bais.reset();

                ImageInfo imageInfo = ImageUtil.resolveImageStream(bais);

                BufferedImage originalImage = null;

                ImageRotateEnum rotateEnum = imageInfo.getRotateEnum();

                int rotate = rotateEnum.getRotate();
                int flip = rotateEnum.getFlip();
                // ImageUtil reports the orientation. When it is not NORMAL, the image is redrawn
                // as RGB at full scale and quality with the rotation applied and, when flip is
                // non-zero, a vertical flip for negative values and a horizontal one for positive.
                // Every later variant is derived from this corrected image.
                if (rotateEnum != ImageRotateEnum.NORMAL) {
                    Thumbnails.Builder builder = Thumbnails.of(imageInfo.getBufferedImage())
                            .imageType(BufferedImage.TYPE_INT_RGB)
                            .scale(1.0)
                            .outputQuality(1.0f)
                            .outputFormat(suffix);
                    if (rotate != 0) {
                        builder.rotate(rotateEnum.getRotate());
                    }
                    if (flip != 0) {
                        builder.addFilter(flip < 0 ? Flip.VERTICAL : Flip.HORIZONTAL);
                    }
                    originalImage = builder.asBufferedImage();
                } else {
                    originalImage = imageInfo.getBufferedImage();
                }

                int height = originalImage.getHeight();
                int width = originalImage.getWidth();

                // Width and height are taken after orientation correction, so a rotated portrait
                // photo is recorded as portrait.
                mResource.setExtInfo(JsonUtils.toJson(new ImageResourceExtInfo(width, height)));

                // computedScale calls assertLimit first, so an undersized image fails here before
                // any object is written.
                double scale = this.computedScale(width, height, mResource, ossSetting);
                HashMap<String, String> metaData = defaultMetaData();
                metaData.put("tag", "origin");
                // The original is stored at "<module>/<name>" with no size folder, the same key
                // isProductItem expects under the empty target.
                this.putImage(originalImage, bucketName, path, mimeTypeName, suffix, metaData);

                element.setStep(0.25);
                element.setMessage("ORIGIN");
                sseHelper.send(sseSessionKey, element);
                log.info(System.currentTimeMillis() + ", send -> " + path + " 25%");

                BufferedImage bufferedImage = originalImage;
                // Each variant is scaled from the previous one, so each step's ratio is the next
                // limit over the current limit. Example with large 1200, normal 800, small 400 and
                // micro 100: a 3000×2000 image gets scale 0.6 and a 1800×1200 large copy, then
                // 800/1200 gives 1200×800, then 400/800 gives 600×400, then 100/400 gives 150×100.
                if (scale > 0) {
                    path = getProductResourcePath(largeFile + "/" + objectName);
                    bufferedImage = Thumbnails.of(bufferedImage).scale(scale).outputQuality(1.0f).outputFormat(suffix).asBufferedImage();
                    element.setStep(0.3);
                    element.setMessage("LARGE THUMB");
                    this.putImage(bufferedImage, bucketName, path, mimeTypeName, suffix, metaData);
                    scale = (double) midLimit / largeLimit;
                } else {
                    // 原图小于大尺寸时直接复制原图作为大尺寸图
                    minioTemplate.copy(bucketName, path, bucketName, getProductResourcePath(largeFile + "/" + objectName));
                    scale = Math.abs(scale);
                }

                element.setStep(0.4);
                element.setMessage("LARGE PUT");
                sseHelper.send(sseSessionKey, element);

                path = getProductResourcePath(middleFile + "/" + objectName);
                bufferedImage = Thumbnails.of(bufferedImage).outputQuality(1.0f).scale(scale).outputFormat(suffix).asBufferedImage();
                element.setStep(0.45);
                element.setMessage("NORMAL THUMB");
                sseHelper.send(sseSessionKey, element);

                this.putImage(bufferedImage, bucketName, path, mimeTypeName, suffix, metaData);
                element.setStep(0.6);
                element.setMessage("NORMAL PUT");
                sseHelper.send(sseSessionKey, element);
                log.info(System.currentTimeMillis() + ", send -> " + path + " 60%");

                // From here the ratios assume the normal copy's shorter side already equals
                // midLimit.
                scale = (double) smallLimit / midLimit;
                path = getProductResourcePath(smallFile + "/" + objectName);
                bufferedImage = Thumbnails.of(bufferedImage).outputQuality(1.0f).scale(scale).outputFormat(suffix).asBufferedImage();
                element.setMessage("SMALL THUMB");
                element.setStep(0.65);
                sseHelper.send(sseSessionKey, element);

                this.putImage(bufferedImage, bucketName, path, mimeTypeName, suffix, metaData);
                element.setMessage("SMALL PUT");
                element.setStep(0.8);
                sseHelper.send(sseSessionKey, element);
                log.info(System.currentTimeMillis() + ", send -> " + path + " 60%");

                scale = (double) microLimit / smallLimit;
                path = getProductResourcePath(microFile + "/" + objectName);
                bufferedImage = Thumbnails.of(bufferedImage).outputQuality(1.0f).scale(scale).outputFormat(suffix).asBufferedImage();
                element.setMessage("MICRO THUMB");
                element.setStep(0.85);
                sseHelper.send(sseSessionKey, element);

                this.putImage(bufferedImage, bucketName, path, mimeTypeName, suffix, metaData);
                element.setMessage("MICRO PUT");
                element.setStep(1.0);
                sseHelper.send(sseSessionKey, element);
                log.info(System.currentTimeMillis() + ", send -> " + path + " 100%");
            } else {
                element.setKey(object.getName());
                if (! object.getName().equals(objectName)) {
                    throw new BusinessException(ExceptionEnum.OSS_PUT_INVALID_ORIGIN_TYPE_ERROR, "无效的原始文件类型");
                }
                throw new BusinessException(ExceptionEnum.OSS_PUT_INVALID_TYPE_ERROR, "无效的文件类型");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("upload sub image({}) with error. {}", objectName, e.getMessage());
            element.setError(e.getMessage());
            element.setMessage("ERROR");
            if (e instanceof BusinessException) {
                element.setErrorType(((BusinessException)e).getStatus());
            } else {
                element.setErrorType(ExceptionEnum.CUSTOM_ERROR.getCode());
                element.setError(ExceptionEnum.CUSTOM_ERROR.getMessage() + ":" + e.getMessage());
            }
            sseHelper.send(sseSessionKey, element);
            mResource.setError(e.getMessage());
        }

        return mResource;
    }

    /**
     * Encodes the image with ImageIO, using the suffix as the format name, and stores the bytes at
     * path with the given content type. Any failure becomes an OSS_RESOURCE_READ_ERROR
     * BusinessException naming the path.
     */
    public void putImage(BufferedImage bufferedImage, String bucketName, String path, String contentType, String suffix, HashMap<String, String> metaData) {
        log.info("put image {}", path);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;

        try {
            ImageIO.write(bufferedImage, suffix, byteArrayOutputStream);
            inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");

            minioTemplate.put(bucketName, path, inputStream, contentType);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("put image error: {}", e.getMessage());
            throw new BusinessException(ExceptionEnum.OSS_RESOURCE_READ_ERROR, "file: " + path + ", error:" + e.getMessage());
        } finally {
            try {
                bufferedImage.flush();
                byteArrayOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                throw new BusinessException(ExceptionEnum.OSS_RESOURCE_READ_ERROR, "业务执行异常，出现不可预料的情况");
            }
        }
    }

    /**
     * Prefixes a relative name with the product module code, e.g. "large/abc.png" becomes
     * "<module>/large/abc.png".
     */
    private String getProductResourcePath(String realFileName) {
        return ResourceModuleEnum.PRODUCT.getCode() + "/" + realFileName;
    }

    /**
     * 正值为生成大尺寸图的缩放比例；负值表示无需生成大尺寸图，其绝对值为生成普通尺寸图的缩放比例
     */
    public double computedScale(int width, int height, MResource mResource, OssSetting ossSetting) {
        // The shorter side decides the scale, and assertLimit runs first so undersized images
        // throw before any scale is computed. When the shorter side equals largeLimit, the scale
        // is exactly 1.0 and a large copy is still re-encoded at the same size. Example with large
        // 1200 and normal 800: a shorter side of 2000 gives 0.6, and 900 gives -0.889.
        int midLimit = ossSetting.getGroup().getNormal();
        int largeLimit = ossSetting.getGroup().getLarge();
        int squareSize = Math.min(height, width);
        this.assertLimit(mResource, width, height, ossSetting);
        double scale = -1.00;
        if (squareSize >= largeLimit) {
            log.debug("input image bigger than large limit");
            scale = (double) largeLimit / squareSize;
        } else {
            scale = -(double) midLimit / squareSize;
        }
        return scale;
    }

    /**
     * Reads the position number from the part of the name after the last underscore: "abc_3" gives
     * 3, "abc_front" gives 99 and "abc" with no underscore gives 0. A numeric tail too large for
     * int makes parseInt throw, and putObject reports that as an upload error.
     */
    private int getSourceQueueNo(String sourcePrefix) {
        int queueNo = 0;
        String[] prefixSplit = sourcePrefix.split("_");
        if (prefixSplit.length > 1) {
            String lastSplitString = prefixSplit[prefixSplit.length - 1];
            if (StringUtils.isNumeric(lastSplitString)) {
                queueNo = Integer.parseInt(lastSplitString);
            } else {
                queueNo = 99;
            }
        }
        return queueNo;
    }

    /**
     * Throws a low-quality BusinessException when the image is narrower or shorter than the
     * required size. The default requirement comes from the suggest settings, and the first law
     * whose reg matches the file replaces it. A reg ".png" matches png files with no underscore in
     * their name. A reg "front.png" matches files whose second underscore part is "front", such as
     * "abc_front.png". A limit of zero or less disables that side's check.
     */
    private void assertLimit(MResource mResource, int width, int height, OssSetting ossSetting) {
        int limitWidth = ossSetting.getSuggest().getWidth();
        int limitHeight = ossSetting.getSuggest().getHeight();
        String limitName = "suggest";
        List<OssSetting.Law> laws = ossSetting.getSuggest().getLaw();
        boolean inLaw = false;
        if (laws != null && laws.size() > 0) {
            for (OssSetting.Law law : laws) {
                String reg = law.getReg();
                // One malformed law, blank or without a dot, fails every image upload with a
                // setting error, even when earlier laws would not have matched.
                if (StringUtils.isBlank(reg) || !reg.contains(".")) {
                    throw new BusinessException(ExceptionEnum.OSS_RESOURCE_SETTING_ERROR, "LAW Setting error");
                }
                // Splitting on the dot gives the name part and the suffix, e.g. "front.png" gives
                // ["front", "png"] and ".png" gives ["", "png"]. Suffixes are compared
                // case-sensitively with the detected suffix.
                String[] lawReg = reg.split("\\.");
                String[] prefixSplit = mResource.getPrefix().split("_");
                if (StringUtils.isBlank(lawReg[0])) {
                    if (mResource.getSuffix().equals(lawReg[1]) && prefixSplit.length < 2) {
                        limitHeight = law.getHeight();
                        limitWidth = law.getWidth();
                        inLaw = true;
                    }
                } else {
                    if (prefixSplit.length > 1 && prefixSplit[1].equals(lawReg[0]) && mResource.getSuffix().equals(lawReg[1])) {
                        limitHeight = law.getHeight();
                        limitWidth = law.getWidth();
                        inLaw = true;
                    }
                }
                if (inLaw) {
                    limitName = law.getReg();
                    break;
                }
            }
        }
        log.info("in suggest assert, height:{}, width:{}", limitWidth, limitHeight);
        List<String> error = new ArrayList<>();
        if (limitWidth > 0 && width < limitWidth) {
            error.add("宽度不符合要求");
        }
        if (limitHeight > 0 && height < limitHeight) {
            error.add("高度不符合要求");
        }
        // Both width and height problems are joined into one message, together with the name of
        // the rule applied, so the client sees every reason at once.
        if (error.size() > 0) {
            String errMsg = "图片质量不符(" + limitName + "): " + String.join(",", error);
            throw new BusinessException(ExceptionEnum.OSS_PUT_LOW_QUALITY_ERROR, errMsg);
        }
    }

    /**
     * Returns a new map on each call, so putObject can set "tag" to "origin" without affecting
     * other uploads.
     */
    public HashMap<String, String> defaultMetaData() {
        HashMap<String, String> metaData = new HashMap<>();
        metaData.put("creator", "crane");
        metaData.put("tag", "auto");
        return metaData;
    }


    private String getEncoding(ZipFile zipFile) throws ZipException {
        String encoding = "GBK";
        //提取zip文件中的文件列表
        List<FileHeader> list = zipFile.getFileHeaders();
        //搜索每个文件，找到乱码文件时，认为是UTF8编码
        for (int i = 0; i < list.size(); i++) {
            FileHeader fileHeader = list.get(i);
            String fileName = fileHeader.getFileName();
            if (isMessyCode(fileName)) {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    private boolean isMessyCode(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == 65533) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the client a map from error codes, as strings, to their messages. SUB, CHECK and
     * EXCEPTION messages later carry only a code in errorType, so every upload route sends this
     * first.
     */
    public void sendInitSseMessage(UserLoginInfo loginUser) {
        HashMap<String, String> errorMap = new HashMap<>();
        errorMap.put(ExceptionEnum.OSS_PROCESS_ERROR.getCode().toString(), ExceptionEnum.OSS_PROCESS_ERROR.getMessage());
        errorMap.put(ExceptionEnum.OSS_PUT_LOW_QUALITY_ERROR.getCode().toString(), ExceptionEnum.OSS_PUT_LOW_QUALITY_ERROR.getMessage());
        errorMap.put(ExceptionEnum.OSS_RESOURCE_NO_MATCH_ERROR.getCode().toString(), ExceptionEnum.OSS_RESOURCE_NO_MATCH_ERROR.getMessage());
        errorMap.put(ExceptionEnum.OSS_PUT_INVALID_TYPE_ERROR.getCode().toString(), ExceptionEnum.OSS_PUT_INVALID_TYPE_ERROR.getMessage());
        errorMap.put(ExceptionEnum.OSS_PUT_INVALID_ORIGIN_TYPE_ERROR.getCode().toString(), ExceptionEnum.OSS_PUT_INVALID_ORIGIN_TYPE_ERROR.getMessage());
        errorMap.put(ExceptionEnum.OSS_RESOURCE_READ_ERROR.getCode().toString(), ExceptionEnum.OSS_RESOURCE_READ_ERROR.getMessage());
        errorMap.put(ExceptionEnum.CUSTOM_ERROR.getCode().toString(), ExceptionEnum.CUSTOM_ERROR.getMessage());

        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("INIT").step(1.0).message(JSONUtils.toJSONString(errorMap)).build();
        sseHelper.send(loginUser.getToken(), minioSseMessage);
    }

    /**
     * Resource paths point at the normal-size copy, e.g. "abc_1.png" gives
     * "/<module>/normal/abc_1.png", so records and replace responses link to that variant.
     */
    private String assemblyFullPath(String fileName) {
        String pref = "/" + ResourceModuleEnum.PRODUCT.getCode() + "/" + middleFile;
        return pref + "/" + fileName;
    }

    /**
     * Parses OssSetting from the value of the AD SQL entry. A missing entry or blank value sets no
     * error and returns null. A parse failure, or a parse that yields null, sends an EXCEPTION
     * message with ring SETTING and throws a setting error. That message is keyed by the user's
     * name, not the login token the other messages use.
     */
    public OssSetting getOssSetting(UserLoginInfo loginUser) {
        String ossSettingAdSQL = "leap_ops_product_oss_setting";
        MinioSseMessage minioSseMessage = MinioSseMessage.builder().type("EXCEPTION").ring("SETTING").build();
        AdSql adSql = portalService.getAdSqlByName("leap_ops_product_oss_setting");
        OssSetting ret = null;
        if (adSql != null && StringUtils.isNotBlank(adSql.getValue())) {
            try {
                ret = JsonUtils.parse(adSql.getValue(), OssSetting.class);
                if (ret == null) {
                    minioSseMessage.setError("获取图片资源管理的相关配置参数错误，请检查AD_SQL(" + ossSettingAdSQL + ")");
                }
            } catch (Exception e) {
                minioSseMessage.setError(e.getMessage());
            }
        }
        if (StringUtils.isNotBlank(minioSseMessage.getError())) {
            log.warn("获取图片资源管理的相关配置参数错误，请检查AD_SQL(leap_ops_product_oss_setting)");
            sseHelper.send(loginUser.getUserInfo().getName(), minioSseMessage);
            throw new BusinessException(ExceptionEnum.OSS_RESOURCE_SETTING_ERROR, "图片资源服务配置错误");
        }
        return ret;
    }

    @Deprecated
    private BufferedImage createFirstThumbnails(String suffix, ImageInfo imageInfo) throws IOException {
        Thumbnails.Builder builder = Thumbnails.of(imageInfo.getBufferedImage()).scale(1.0)
                .outputQuality(1.0f)
                .outputFormat(suffix);
        switch (imageInfo.getRotateEnum()) {
            case ROTATE_90: {
                builder.rotate(270);
                break;
            }
            case ROTATE_180: {
                builder.rotate(180);
                break;
            }
            case ROTATE_270: {
                builder.rotate(90);
                break;
            }
            case FLIP_H: {
                builder.addFilter(Flip.HORIZONTAL);
                break;
            }
            case FLIP_V: {
                builder.addFilter(Flip.VERTICAL);
                break;
            }
            case FLIP_H_ROTATE_90: {
                builder.addFilter(Flip.HORIZONTAL);
                builder.rotate(-90);
                break;
            }
            case FLIP_V_ROTATE_90: {
                builder.addFilter(Flip.VERTICAL);
                builder.rotate(-90);
                break;
            }
            default: break;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        builder.toOutputStream(baos);
        return Thumbnails.of(new ByteArrayInputStream(baos.toByteArray())).asBufferedImage();
    }

    private BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }

        image = new ImageIcon(image).getImage();

        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            int transparency = Transparency.OPAQUE;
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                    image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
        }

        if (bimage == null) {
            int type = BufferedImage.TYPE_INT_RGB;
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        Graphics g = bimage.createGraphics();
        g.drawImage(image, 0,0, null);
        g.dispose();

        return bimage;
    }
}
