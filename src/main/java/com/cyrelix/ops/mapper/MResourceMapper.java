/*
 * Declares MyBatis operations over resource records, product labels and resource laws. Each
 * multi-argument method names its bindings with @Param, and the mapping SQL sees only those names,
 * which in several methods differ from the Java parameter names.
 */
package com.cyrelix.ops.mapper;

import cn.lannolin.ucenter.accessor.impl.UserInfo;

import com.cyrelix.ops.model.mresource.MResource;
import com.cyrelix.ops.model.mresource.MResourceLaw;
import com.cyrelix.ops.model.mresource.ProductLabel;
import com.cyrelix.ops.model.mresource.ProductResource;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MResourceMapper {

    int deleteByPrimaryKey(Long id);

    int insert(MResource record);

    int insertSelective(MResource record);

    MResource selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(MResource record);

    /**
     * The list is bound under the name resources for the mapping SQL to iterate.
     */
    void batchInsert2Temp(@Param("resources") List<MResource> list);

    void merge2Resource();

    /**
     * The product list query arrives as a ready-made SQL string bound as productListSql, and each
     * result row comes back as an untyped HashMap.
     */
    List<HashMap> listProductResourceLabel(@Param("productListSql") String productListSql, @Param("laws") List<MResourceLaw> ruleResourceLaws);

    List<ProductResource> queryOpsProductResource(@Param("productName") String productName);

    void deleteProductLabel(@Param("productName") String productName, @Param("list") List<Integer> ids);

    void deleteRefResource(@Param("moduleName") String moduleName, @Param("ref") String ref,@Param("list") String[] lists);

    void deleteResource(@Param("moduleName") String moduleName,@Param("list") String[] lists);

    /**
     * Bindings are renamed here: moduleName becomes module, productName becomes before and
     * productUuid becomes after.
     */
    void changeResourceRef(@Param("module") String moduleName, @Param("before") String productName, @Param("after") String productUuid);

    List<MResource> listResourceByLabelId(@Param("user") UserInfo userInfo, @Param("module") String module, @Param("labelId") Integer labelId);

    List<MResourceLaw> listResourceLaws(@Param("moduleName") String moduleName);

    void batchInsertLabel(@Param("userId") Long userId, @Param("labels") List<ProductLabel> labels);

    /**
     * The label id is bound as labelId although the Java parameter is called integer.
     */
    void deleteLabelByPk(@Param("labelId") Integer integer);

    MResource listOneResource(@Param("moduleName") String moduleName,@Param("originFileName") String originFileName);
}
