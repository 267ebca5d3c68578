/*
 * Holds the fields of one notification as public mutable values with no behaviour; createdDate is
 * kept as text rather than as a Date.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

/**
 * 通知信息实体
 */
public class NotificationInfo {
    public Guid id;
    public String notificationTitle;
    public String notificationText;
    public String createdDate;
    public String ticketText;
    public int notificationNumber;
    public String content;
    public String s1;
}
