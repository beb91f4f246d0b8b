// Stand-in for the pickers library's City bean (areaId, areaName, counties).
package cn.addapp.pickers.entity;

import java.util.List;

public class City extends Area {
    private List<County> counties;

    public List<County> getCounties() {
        return counties;
    }

    public void setCounties(List<County> counties) {
        this.counties = counties;
    }
}
