/*
 * Spring service for the operations platform. Product reads name an ad SQL template, build a
 * parameter map through VelocityParamHelper from the login user's language and customers, then
 * pass both to PortalService. Resource, label and law reads and writes go through MResourceMapper.
 * batchAddResource and putLabel run in transactions on the oracleManager transaction manager and
 * roll back on any Exception, so their two mapper calls succeed or fail together.
 */
package com.cyrelix.ops.service;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;

import com.cyrelix.core.VelocityParamHelper;
import com.cyrelix.ops.base.I18NShortEnum;
import com.cyrelix.ops.base.model.PagerResult;
import com.cyrelix.ops.mapper.MResourceMapper;
import com.cyrelix.ops.model.adsearch.ParamTypeEnum;
import com.cyrelix.ops.model.adsearch.SearchParam;
import com.cyrelix.ops.model.mresource.MResource;
import com.cyrelix.ops.model.mresource.MResourceLaw;
import com.cyrelix.ops.model.mresource.ProductInfo;
import com.cyrelix.ops.model.mresource.ProductLabel;
import com.cyrelix.ops.model.mresource.ProductResource;
import com.cyrelix.ops.model.mresource.ProductSearch;
import com.cyrelix.ops.model.mresource.ResourceModuleEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpsService {

    private static final Logger log = LoggerFactory.getLogger(OpsService.class);

    @Autowired
    private MResourceMapper resourceDao;

    @Autowired
    private PortalService portalService;

    /**
     * 查询用户可以运营的全部产品
     */
    public List<ProductInfo> listAllProduct(UserLoginInfo loginUser){
        String adSql = "leap_ops_product_valid_list";
        I18NShortEnum language = I18NShortEnum.convert(loginUser.getLanguage());
        Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam(language);
        // 控制权限
        if(Objects.nonNull(loginUser.getCustomer())&&loginUser.getCustomer().size()>0){
            // The customer restriction is added only when the user's customer list is non-null and
            // non-empty. Otherwise the template gets no customer parameter.
            VelocityParamHelper.addCustomerVelocityParam(vcparam,loginUser.getCustomer());
        }
        return portalService.getDataByAdSql(adSql, vcparam, ProductInfo.class);
    }

    /**
     * 查询产品、用户等资源
     * @param loginUser 用户信息
     * @param moduleEnum 模块分类
     * @param labelId 标签id
     * @return 资源列表
     */
    public List<MResource> listResource(UserLoginInfo loginUser, ResourceModuleEnum moduleEnum, Integer labelId) {
        // loginUser and moduleEnum are both dereferenced, so neither may be null. labelId is
        // passed through as is.
        return resourceDao.listResourceByLabelId(loginUser.getUserInfo(), moduleEnum.getCode(), labelId);
    }

    /**
     * 运营平台分页查询产品数据
     * @param loginUser 登录用户信息
     * @param productSearch 查询参数
     * @return 分页结果
     */
    public PagerResult<ProductInfo> listProduct(UserLoginInfo loginUser, ProductSearch productSearch){
        String adSql = "leap_ops_product_list";
        Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam(I18NShortEnum.convert(loginUser.getLanguage()));
        // 控制权限
        if(Objects.nonNull(loginUser.getCustomer())&&loginUser.getCustomer().size()>0){
            VelocityParamHelper.addCustomerVelocityParam(vcparam,loginUser.getCustomer());
        }
        // Paging and search values go into the same map after the customer parameter, so the count
        // query and the page query see identical filters.
        vcparam = addDynamicParam(vcparam, productSearch);

        String countSql = "leap_ops_product_count";
        // The count template runs first with the same parameters. Its first row must hold a
        // "count" column whose text parses as an int.
        List<Map<String, Object>> countData = portalService.getDataByAdSql(countSql, vcparam);
        int total = Integer.parseInt(countData.get(0).get("count").toString());
        List<ProductInfo> list = new ArrayList<>();
        // When total is 0 the page query is skipped and an empty list is returned.
        if(total > 0){
            // 分页查询数据
            list = portalService.getDataByAdSql(adSql, vcparam, ProductInfo.class);
        }
        PagerResult<ProductInfo> result = PagerResult.of(total,list);
        // 分页参数
        result.setPageIndex(productSearch.getPageIndex());
        result.setPageSize(productSearch.getPageSize());
        return result;
    }

    private Map<String, Object> addDynamicParam(Map<String, Object> vcparam, ProductSearch productSearch) {
        // Turns a 1-based page index into row bounds: page 3 with size 20 gives begin (3-1)*20 =
        // 40 and end 3*20 = 60.
        int begin = (productSearch.getPageIndex() - 1) * productSearch.getPageSize();
        int end = productSearch.getPageIndex() * productSearch.getPageSize();
        VelocityParamHelper.addPageVelocityParam(vcparam,"begin",begin);
        VelocityParamHelper.addPageVelocityParam(vcparam,"end",end);

        List<SearchParam> searchParams = productSearch.getSearchParams();
        if(Objects.nonNull(searchParams)){
            for (SearchParam param : searchParams) {
                // Single quotes in each search value become double quotes before the value enters
                // the parameter map.
                String value = StringUtils.replace(param.getValue(),"'","\"");
                // For every type except TEXT, commas become #, so "a,b" becomes "a#b". getType()
                // must be non-null because equals is called on it.
                if(!param.getType().equals(ParamTypeEnum.TEXT)){
                    value = StringUtils.replace(value,",","#");
                }
                // Each value is stored under the search parameter's own name.
                VelocityParamHelper.addCustomerVelocityParam(vcparam,param.getName(),value);
            }
        }
        return vcparam;
    }

    public int countProduct(ProductSearch productSearch) {
        // Returns the constant 1000 whatever productSearch holds. listProduct gets its total from
        // the count template instead.
        return 1000;
    }

    /**
     * 查询产品资源
     * @param productName 产品名称
     * @return 资源信息
     */
    public List<ProductResource> listProductResource(String productName) {
        List<ProductResource> list = resourceDao.queryOpsProductResource(productName);
        return list;
    }

    @Transactional( transactionManager = "oracleManager",
            rollbackFor = Exception.class)
    public void batchAddResource(List<MResource> mResources){
        if(mResources.size() > 0){
            // batchInsert2Temp runs before merge2Resource in one transaction, so an Exception from
            // the merge also undoes the insert. An empty list skips both calls.
            resourceDao.batchInsert2Temp(mResources);
            resourceDao.merge2Resource();
        }
    }

    /**
     * 查询分类校检资源
     * @param loginUser 用户信息
     * @return 分类结果
     */
    public List<HashMap> checkProductResource(UserLoginInfo loginUser) {

        // Classification laws for the PRODUCT module are loaded first and handed to the mapper
        // with the SQL.
        List<MResourceLaw> laws = this.listLaw();

        String adSql = "leap_ops_product_valid_list";
        Map<String, Object> vcparam = VelocityParamHelper.createVelocityParam(I18NShortEnum.convert(loginUser.getLanguage()));
        if(Objects.nonNull(loginUser.getCustomer())&&loginUser.getCustomer().size()>0){
            VelocityParamHelper.addCustomerVelocityParam(vcparam,loginUser.getCustomer());
        }
        // assemblyAdSql returns the product list SQL text built from the same user parameters
        // instead of running it. The mapper receives that text together with the laws.
        String productListSql = portalService.assemblyAdSql(adSql, vcparam, null);
        log.info("product list sql: "+productListSql);
        List<HashMap> resourceCheckList = resourceDao.listProductResourceLabel(productListSql, laws);
        return resourceCheckList;
    }

    /**
     * 分类的规则
     * @return 分类规则
     */
    public List<MResourceLaw> listLaw() {
        List<MResourceLaw> laws = resourceDao.listResourceLaws(ResourceModuleEnum.PRODUCT.getCode());
        return laws;
    }

    /**
     * 批量插入标签，同时按照产品和规则id删除之前的
     * @param loginUser 用户
     * @param productName 产品名称
     * @param labels 标签
     */
    @Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
    public void putLabel(UserLoginInfo loginUser, String productName, List<ProductLabel> labels) {
        // Collects the distinct law ids of the new labels, so law ids 5, 5, 7 give [5, 7]. Old
        // labels for this product under those ids are deleted before the new labels are inserted.
        // The transaction rolls back both steps if either fails.
        List<Integer> lawIds = labels.parallelStream().map(ProductLabel::getLawId).distinct().collect(Collectors.toList());
        resourceDao.deleteProductLabel(productName, lawIds);
        resourceDao.batchInsertLabel(loginUser.getUserId(), labels);
    }

    /**
     * 删除引用下指定文件的资源
     */
    public void deleteRefResource(ResourceModuleEnum module, String ref, String[] fileNameList) {
        resourceDao.deleteRefResource(module.getCode(), ref, fileNameList);
    }

    /**
     * 批量删除模块下指定引用的资源
     */
    public void deleteResource(ResourceModuleEnum module, String[] refs) {
        resourceDao.deleteResource(module.getCode(), refs);
    }

    /**
     * 删除标签
     */
    public void deleteLabel(Integer labelId) {
        resourceDao.deleteLabelByPk(labelId);
    }

    /**
     * 修改文件名称
     * @param mResource
     */
    public void updateResourcePathName(ResourceModuleEnum moduleEnum, String originFileName, MResource mResource) {
        // Looks up an existing row by the module name carried in mResource and the old file name.
        MResource resource = resourceDao.listOneResource(mResource.getModuleName(), originFileName);
        if(Objects.nonNull(resource)){
            // When a row is found, mResource takes its id and only its non-null fields are
            // written. Otherwise mResource is inserted as a new row.
            mResource.setId(resource.getId());
            resourceDao.updateByPrimaryKeySelective(mResource);
        }else{ // 不存在则新增
            resourceDao.insert(mResource);
        }
    }

    public void deleteAllResource(ResourceModuleEnum module) {
        // Calls the same mapper method as deleteResource, but with null in place of a list of
        // references.
        resourceDao.deleteResource(module.getCode(),null);
    }

    public List<MResource> changeResourceRef(ResourceModuleEnum module, String before, String after) {
        // Changes references in the given module from before to after. The method returns null,
        // not a list.
        resourceDao.changeResourceRef(module.getCode(), before, after);
        return null;
    }
}
