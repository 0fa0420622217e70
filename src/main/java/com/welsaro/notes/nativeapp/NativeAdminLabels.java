/*
 * Turns server audit action codes into Chinese display labels. action looks a code up in a table
 * that is filled once at class load and falls back to the code itself.
 */
package com.welsaro.notes.nativeapp;

import java.util.HashMap;
import java.util.Map;

final class NativeAdminLabels {
  /**
   * The table is written only in the static initializer, so later reads need no locking.
   */
  private static final Map<String, String> ACTIONS = new HashMap<>();
  static {
    ACTIONS.put("CREATE_USER", "创建普通账号");
    ACTIONS.put("APPROVE_VIP_ORDER", "审核开通VIP");
    ACTIONS.put("REJECT_VIP_ORDER", "驳回VIP凭证");
    ACTIONS.put("CONFIGURE_VIP_PAYMENT", "VIP收款配置");
    ACTIONS.put("READ_VPN_SYSTEM", "读取服务器系统");
    ACTIONS.put("READ_VPN_ASSET", "查看VPN记录");
    ACTIONS.put("UPDATE_TELEGRAM_GROUP", "记账群组配置");
    ACTIONS.put("GENERATE_TELEGRAM_SETTLEMENT", "生成月度结算");
    ACTIONS.put("DELETE_TELEGRAM_ADVANCE", "删除预支分佣");
    ACTIONS.put("DELETE_TELEGRAM_REIMBURSEMENT", "删除代付报销");
    ACTIONS.put("DELETE_TELEGRAM_ENTRY", "删除资金流水");
    ACTIONS.put("UPDATE_TELEGRAM_ENTRY", "修改资金流水");
    ACTIONS.put("UPDATE_TELEGRAM_MEMBER", "修改成员比例");
    ACTIONS.put("CONFIGURE_VPN_BOT", "机器人配置");
    ACTIONS.put("CONFIGURE_REMINDERS", "提醒规则配置");
    ACTIONS.put("UNBIND_TELEGRAM", "解除账号绑定");
    ACTIONS.put("RESTORE_TELEGRAM_BINDING", "恢复账号绑定");
    ACTIONS.put("CREATE_VPN_ASSET", "新增VPN记录");
    ACTIONS.put("UPDATE_VPN_ASSET", "修改VPN记录");
    ACTIONS.put("DELETE_VPN_ASSET", "删除VPN记录");
    ACTIONS.put("DEPLOY_VPN_SCRIPT", "执行安装脚本");
    ACTIONS.put("PIN_VPN_HOST", "确认SSH指纹");
    ACTIONS.put("REBOOT_VPN_SERVER", "重启服务器");
    ACTIONS.put("OPEN_VPN_SSH", "远程连接");
    ACTIONS.put("RETRY_TELEGRAM_REPORT", "重新推送记账报表");
    ACTIONS.put("UPDATE_AI_CONFIG", "AI 配置变更");
    ACTIONS.put("UPDATE_PROXY_POOL", "代理抓取设置变更");
    ACTIONS.put("BOOTSTRAP_ADMIN", "初始化管理员");
    ACTIONS.put("UPDATE_USER", "用户变更");
    ACTIONS.put("TRASH_NOTE", "笔记移入回收站");
    ACTIONS.put("RESTORE_NOTE", "恢复笔记");
  }
  /**
   * Codes must match exactly, including case. An unknown code is shown unchanged, e.g.
   * action("FOO") returns FOO, and a null code returns null.
   */
  static String action(String value) {
    String label = ACTIONS.get(value);
    return label == null ? value : label;
  }
  private NativeAdminLabels() {}
}
