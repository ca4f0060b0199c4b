/*
 * Holds one history record as public mutable fields, with no behaviour or validation.
 */
package com.leo.model;

/**
 * 历史记录实例
 * 用于就历史数据的存储
 */
public class History {

    public String title;            //历史实例标题
    public String d;
    public String date;
    public String y;
    public int fav;
    public String m;
    public String content;      //历史的内容
    public String id;
}
