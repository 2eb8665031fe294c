/*
 * Declares the message-centre operation that saves subscriber maps and returns their ids.
 */
package kd.hr.hrcs.bussiness.service.msgcenter;

import java.util.List;
import java.util.Map;

/**
 * 消息中心服务，由平台按 hrmp/hrcs/IHRCSMsgService 分发
 */
public interface IHRCSMsgService {
    List<Object> saveMsgSubscriberList(List<Map<String, Object>> subscribers);
}
