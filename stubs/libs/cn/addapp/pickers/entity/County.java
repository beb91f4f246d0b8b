// Stand-in for the pickers library's County bean (areaId, areaName).
package cn.addapp.pickers.entity;

public class County extends Area {
}
