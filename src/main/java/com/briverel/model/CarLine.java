/*
 * Plain data holder for one carpool line offered by a car owner, with a no-argument constructor, a
 * constructor that fills every field, and a getter and setter per field. It does no validation or
 * conversion: dates and times stay strings, and numeric fields are boxed Integers that may be
 * null.
 */
package com.briverel.model;

public class CarLine {
    private String cityCode;// 服务城市代码
    private String username;// 车主名称
    private String lineName;// 行程名称
    private Integer weekPeriod;// 发车周期
    private String startDate;// 发车日期
    private String startTime;// 发车时间
    private Integer vacantSeat;// 空余座位
    private Integer payForm;// 支付方式
    private Integer cost;// 行程费用
    private String remark;// 备注
    private String addDate;// 添加日期

    public CarLine() {
    }

    /**
     * Arguments are assigned in the same order as the fields are declared, so callers must pass
     * the two date strings and the three Integer codes in exactly this order; swapping startDate
     * and startTime, or payForm and cost, compiles without error because the types match.
     */
    public CarLine(String cityCode, String username, String lineName, Integer weekPeriod, String startDate,
                   String startTime, Integer vacantSeat, Integer payForm, Integer cost, String remark,
                   String addDate) {
        this.cityCode = cityCode;
        this.username = username;
        this.lineName = lineName;
        this.weekPeriod = weekPeriod;
        this.startDate = startDate;
        this.startTime = startTime;
        this.vacantSeat = vacantSeat;
        this.payForm = payForm;
        this.cost = cost;
        this.remark = remark;
        this.addDate = addDate;
    }

    /**
     * Every getter returns the stored reference and every setter stores its argument unchanged,
     * null included.
     */
    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public Integer getWeekPeriod() {
        return weekPeriod;
    }

    public void setWeekPeriod(Integer weekPeriod) {
        this.weekPeriod = weekPeriod;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Integer getVacantSeat() {
        return vacantSeat;
    }

    public void setVacantSeat(Integer vacantSeat) {
        this.vacantSeat = vacantSeat;
    }

    public Integer getPayForm() {
        return payForm;
    }

    public void setPayForm(Integer payForm) {
        this.payForm = payForm;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }
}
