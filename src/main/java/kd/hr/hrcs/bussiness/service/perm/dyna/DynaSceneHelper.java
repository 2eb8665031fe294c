/*
 * Builds the subscriber maps that HRCSMsgServiceImpl.saveMsgSubscriberList stores, each key being
 * a hrcs_msgsubscriber property.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态授权场景的消息订阅
 */
public final class DynaSceneHelper {
    private DynaSceneHelper() {
    }

    /**
     * One subscriber of the dynamic-permission consumer for the publisher, enabled when subscribing.
     */
    public static List<Map<String, Object>> buildSubscriberMapList(String number, String publisherNumber, boolean isSubscriber) {
        Map<String, Object> subscriber = new HashMap<>(8);
        subscriber.put("number", number);
        // A publisher number; saveMsgSubscriberList swaps it for the stored publisher and fails
        // when none exists.
        subscriber.put("msgpublisher", publisherNumber);
        subscriber.put("consumercloud", "0PEIU203SX4Y");
        subscriber.put("consumerapp", "15NPDX/GJFOO");
        subscriber.put("consumerservice", "IHRCSMsgConsumerService");
        subscriber.put("consumermethod", "consumerDyPerm");
        // Stored as the string "1" or "0", not as a boolean.
        subscriber.put("enable", isSubscriber ? "1" : "0");
        // A list of one, matching the list that saveMsgSubscriberList takes.
        List<Map<String, Object>> subscribers = new ArrayList<>(1);
        subscribers.add(subscriber);
        return subscribers;
    }
}
