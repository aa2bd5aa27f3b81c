package com.me.smp.applicationcontrol.api.v1.model.countcard;

/**
 * Counts of applications seen in a custom group that no rule covers yet, per repository kind.
 * A count that was never set counts as 0 in the total.
 */
public class ApplicationCountBean {

    private Integer productCount;
    private Integer verifiedExeCount;
    private Integer fileHashCount;
    private Integer storeAppCount;

    /**
     * Example: products 3, verified exes unset, file hashes 2, store apps unset gives 5. Only the
     * total has a getter.
     */
    public Integer getTotalCount() {
        return valueOf(this.productCount) + valueOf(this.verifiedExeCount) + valueOf(this.fileHashCount) + valueOf(this.storeAppCount);
    }

    /**
     * Unboxing a null Integer directly would throw NullPointerException. This maps it to 0
     * instead.
     */
    private static int valueOf(Integer count) {
        return count != null ? count : 0;
    }

    public void setProductCount(Integer productCount) {
        this.productCount = productCount;
    }

    public void setVerifiedExeCount(Integer verifiedExeCount) {
        this.verifiedExeCount = verifiedExeCount;
    }

    public void setFileHashCount(Integer fileHashCount) {
        this.fileHashCount = fileHashCount;
    }

    public void setStoreAppCount(Integer storeAppCount) {
        this.storeAppCount = storeAppCount;
    }
}
