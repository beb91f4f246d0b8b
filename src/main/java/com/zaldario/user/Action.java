/*
 * String constants used as broadcast Intent actions between screens. For example, the address edit
 * screen sends REFRESH_ADDRESS_LIST after a save, the address list receives it, and the list sends
 * POINTS_ADDR_DEL when it deletes the caller's address.
 */
package com.zaldario.user;

/**
 * Action 相关常量
 */
public class Action {

    public static final String REFRESH_ADDRESS_LIST = "refresh_address_list"; // 地址列表刷新
    public static final String LOGOUT = "logout"; // 退出账号
    public static final String UP_USER_INFO = "up_user_info"; // 刷新账户数据
    public static final String GET_CONFIRM = "get_confirm"; // 订单确认收货
    public static final String EVALUATE_SUCCESS_GOODS = "evaluate_success_goods"; // 评价商品成功
    public static final String EVALUATE_SUCCESS_RETURN = "evaluate_success_return"; // 评价订单成功
    public static final String CHANGE_PASSWORD = "change_password"; // 修改密码
    public static final String PAY_PASSWORD_SET = "pay_password_set"; // 设置支付密码
    public static final String POINTS_ADDR_DEL = "points_addr_del"; // 删除积分地址
}
