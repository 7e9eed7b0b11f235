/*
 * Collects KVBlock cells, in the order they are added, into one mutable list.
 */
package com.cyrelix.ops.model.template.kvblock;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回结果的集合
 */
public class KVBlockResult {

    List<KVBlock> block = new ArrayList<KVBlock>();

    public void addBlock(KVBlock kvBlock) {
        block.add(kvBlock);
    }

    public List<KVBlock> getBlock() {
        return block;
    }

    /**
     * Stores the given list by reference, so later addBlock calls append to the caller's own list.
     */
    public void setBlock(List<KVBlock> block) {
        this.block = block;
    }

}
