/*
 * Holds server addresses and defaults as mutable static fields, reading two of them from system
 * properties when the class loads.
 */
package com.briverel.utils;

/**
 * 本地配置：服务器地址等。默认指向本机（127.0.0.1），启动时可用系统属性
 * briverel.hessianUrl / briverel.geocoderUrl 改写，测试也可直接赋值。
 */
public class LocalPrefs {
    /** Hessian 服务根地址，以 "/" 结尾，后接 public、user、userline 等路径 */
    public static String hessianUrl = System.getProperty("briverel.hessianUrl", "http://127.0.0.1:8080/");
    /** 地址解析服务，参数依次为地址和城市 */
    public static String geocoderUrl = System.getProperty("briverel.geocoderUrl",
            "http://127.0.0.1:8080/geocoder?output=json&address=%s&city=%s");
    /** 图片服务地址 */
    public static String picUrl = hessianUrl + "pic/";
    /**
     * picUrl and this field are computed once from hessianUrl at class load, so reassigning
     * hessianUrl later leaves both unchanged.
     */
    public static String photoBaseUrl = hessianUrl + "pic";
    /** 默认城市（深圳） */
    public static String cityCode = "440300";
    /** 定位服务的 key */
    public static String serviceKey = "briverel";
    public static boolean isDebug = false;
}
