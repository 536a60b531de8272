/*
 * Plain holder for one pack's id, name, duration, amounts, discount and selection flag, with
 * getters and setters that store values as given and check nothing.
 */
package com.cyrovel.kuaifan.gl.model;

public class Pack {

    //套餐ID
    private String packId;
    //套餐名称
    private String packName;
    //套餐时长
    private String packTime;
    //套餐金额
    private String packMoney;
    //备注
    private String content;
    //流行等级
    private String hot;
    //需要支付金额 USD
    private String money_usd;
    //需要支付金额 THB
    private String money_thb;
    //优惠金额
    private int save;
    //当前选中
    private boolean isSelect;
    //货币
    private String bizhong;

    public String getBizhong() {
        return bizhong;
    }

    public void setBizhong(String bizhong) {
        this.bizhong = bizhong;
    }

    public String getMoney_thb() {
        return money_thb;
    }

    public void setMoney_thb(String money_thb) {
        this.money_thb = money_thb;
    }

    /**
     * save is the only numeric field and reads 0 until set.
     */
    public int getSave() {
        return save;
    }

    public void setSave(int save) {
        this.save = save;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Only this object's flag changes; keeping a single selected Pack in a list is up to the
     * caller.
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * money_usd, money_thb and packMoney are independent Strings; setting one leaves the others
     * untouched, and bizhong is not consulted here.
     */
    public String getMoney_usd() {
        return money_usd;
    }

    public void setMoney_usd(String money_usd) {
        this.money_usd = money_usd;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getPackTime() {
        return packTime;
    }

    public void setPackTime(String packTime) {
        this.packTime = packTime;
    }

    public String getPackMoney() {
        return packMoney;
    }

    public void setPackMoney(String packMoney) {
        this.packMoney = packMoney;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
