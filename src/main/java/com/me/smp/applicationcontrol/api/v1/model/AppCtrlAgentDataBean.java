/*
 * Caches the numeric IDs used to record an application seen by an agent, so that repeated lookups
 * avoid new queries. Two plain maps take an exe name or a file hash to an ID, and multi-key maps
 * take a name pair or an ID pair to an ID. The results chain: vendor and product IDs key the
 * product-vendor lookup, which with an exe ID keys the exe-product-vendor lookup, which with a
 * file-hash ID keys the hash-exe relation. Callers fill the maps through the setters and then read
 * them; every lookup casts its value to Long and returns null when the key is absent.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.HashMap;

import org.apache.commons.collections.map.MultiKeyMap;

public class AppCtrlAgentDataBean {

    private MultiKeyMap vendorMap = new MultiKeyMap();      // vendor name + team id : vendor id
    private MultiKeyMap productMap = new MultiKeyMap();     // product name + bundle id : product id
    /**
     * Created in the constructor, like exeProdVendorMap, so its lookup works before any setter
     * runs.
     */
    private MultiKeyMap prodVendorMap;                      // vendor id + product id : product-vendor id
    private MultiKeyMap exeProdVendorMap;                   // product-vendor id + exe id : exe-product-vendor id
    /**
     * Stays null until setHashExeRelMap is called, as does resExeRelMap, so their lookups need the
     * matching setter first.
     */
    private MultiKeyMap hashExeRelMap;                      // exe-product-vendor id + file hash id : hash-exe relation id
    private MultiKeyMap resExeRelMap;                       // hash-exe-product-vendor id + resource id : resource-exe relation id
    private HashMap exeMap = new HashMap();                 // exe name : exe id
    private HashMap fileHashMap = new HashMap();            // file hash : file hash id
    public long resourceID;


    public AppCtrlAgentDataBean() {
        this.prodVendorMap = new MultiKeyMap();
        this.exeProdVendorMap = new MultiKeyMap();
    }

    public HashMap getFileHashMap() {
        return fileHashMap;
    }

    public void setVendorMap(final MultiKeyMap vendorMap) {
        this.vendorMap = vendorMap;
    }

    public void setProductMap(final MultiKeyMap productMap) {
        this.productMap = productMap;
    }

    public void setProdVendorMap(final MultiKeyMap prodVendorMap) {
        this.prodVendorMap = prodVendorMap;
    }

    public void setExeProdVendorMap(final MultiKeyMap exeProdVendorMap) {
        this.exeProdVendorMap = exeProdVendorMap;
    }

    public void setHashExeRelMap(final MultiKeyMap hashExeRelMap) {
        this.hashExeRelMap = hashExeRelMap;
    }

    public void setResExeRelMap(final MultiKeyMap resExeRelMap) {
        this.resExeRelMap = resExeRelMap;
    }

    /**
     * MultiKeyMap keys are ordered, so (vendorId, productId) and (productId, vendorId) are
     * different keys. Key objects must also equal the stored ones, so a Long never matches an
     * Integer key of the same value.
     */
    public Long getProdVendorMapId(Long vendorId, Long productId) {
        return (Long) this.prodVendorMap.get(vendorId, productId);
    }

    public Long getExeProdVendorMapId(Long prodVendorId, Long exeId) {
        return (Long) this.exeProdVendorMap.get(prodVendorId, exeId);
    }

    public void setExeMap(HashMap exeMap) {
        this.exeMap = exeMap;
    }

    public void setFileHashMap(HashMap fileHashMap) {
        this.fileHashMap = fileHashMap;
    }

    /**
     * Both parts form the key, so one vendor name stored with two team IDs gives two separate
     * entries. A null team ID is a key of its own.
     */
    public Long fetchVendorID(String vendorName, String teamID) {
       return (Long) this.vendorMap.get(vendorName, teamID);
    }

    public Long fetchProductID(String productName, String bundleID) {
        return (Long) this.productMap.get(productName, bundleID);
    }

    /**
     * exeMap is a raw HashMap, so a value of any other type makes this cast throw
     * ClassCastException.
     */
    public Long fetchExeID(String exeName) {
        return (Long) this.exeMap.get(exeName);
    }

    public Long fetchFileHashID(String fileHash) {
        return (Long) this.fileHashMap.get(fileHash);
    }

    /**
     * Throws NullPointerException unless setHashExeRelMap has supplied a map first. getResExeMapId
     * has the same need for setResExeRelMap.
     */
    public Long getHashExeRelId(Long exeProdVendorId, Long fileHashID) {
        return (Long) this.hashExeRelMap.get(exeProdVendorId, fileHashID);
    }

    public Long getResExeMapId(Long hashExeProdVendorId, Long resourceId) {
        return (Long) this.resExeRelMap.get(hashExeProdVendorId, resourceId);
    }

    public MultiKeyMap getHashExeRelMap() {
        return this.hashExeRelMap;
    }

}
