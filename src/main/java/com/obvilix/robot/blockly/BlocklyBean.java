/*
 * Serializable value object for one program, passed between screens as an Intent extra;
 * BlocklyShowFragment binds it and writes the check state back through setCheck.
 */
package com.obvilix.robot.blockly;

import java.io.Serializable;

/**
 * 一个图形化编程：时间为毫秒数的十进制字符串；check 为多选状态，不随 Gson 发送
 */
public class BlocklyBean implements Serializable {

    private int id;
    private String blocklyName;
    /**
     * Both times must be decimal millisecond strings, because BlocklyShowFragment passes them to
     * Long.parseLong.
     */
    private String createTime;
    private String updateTime;
    private String content;
    /**
     * transient also keeps it out of Java serialization, so a bean passed in an Intent arrives
     * unchecked.
     */
    private transient boolean check;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBlocklyName() {
        return blocklyName;
    }

    public void setBlocklyName(String blocklyName) {
        this.blocklyName = blocklyName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
