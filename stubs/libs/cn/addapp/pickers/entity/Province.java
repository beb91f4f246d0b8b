// Stand-in for the pickers library's Province bean (areaId, areaName, cities).
package cn.addapp.pickers.entity;

import java.util.List;

public class Province extends Area {
    private List<City> cities;

    public List<City> getCities() {
        return cities;
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
    }
}
