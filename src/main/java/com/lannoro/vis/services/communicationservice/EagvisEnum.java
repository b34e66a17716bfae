/*
 * Flag enums for message body type, push direction, file category and activation target;
 * CommunicationService tags the requests it sends with StreamBodyFlag.JSON.
 */
package com.lannoro.vis.services.communicationservice;

/**
 * 存放一些枚举标志
 */

public final class EagvisEnum {
    // 手机端的接受消息数据类型
    public enum StreamBodyFlag {
        URL, FILESTREAM, TEXT, JSON
    }

    // 发送的数据类型标志
    public enum PushDataFlag {
        REQUEST, RESPONSE
    }

    // 接受文件夹类型
    public enum FileType {
        MOVIES, MUSIC, PICTURES, TEMP, SYN, OTHER
    }

    // 手机端的激活方式
    public enum  HandActivateFlag {
        // 激活一个Activity
        ACTIVITY, SERVICE, NAME, OTHER
    }
}
