/*
 * Saves message-centre subscribers from plain maps, such as those DynaSceneHelper builds, into
 * hrcs_msgsubscriber, matching existing rows by subscriber number.
 */
package kd.hr.hrcs.bussiness.service.msgcenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSMsgServiceImpl implements IHRCSMsgService {

    /**
     * Keeps one hrcs_msgsubscriber row per subscriber number: created or updated with the
     * publisher and consumer, enabled or disabled as asked. A publisher that is not stored fails.
     */
    @Override
    public List<Object> saveMsgSubscriberList(List<Map<String, Object>> subscribers) {
        HRBaseServiceHelper publisherHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        HRBaseServiceHelper subscriberHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        List<Object> ids = new ArrayList<>(subscribers.size());
        for (Map<String, Object> subscriber : subscribers) {
            // The map's msgpublisher value is a publisher number, resolved here to the stored
            // publisher row.
            DynamicObject publisher = publisherHelper.queryOne("id,number",
                    new QFilter[]{new QFilter("number", "=", subscriber.get("msgpublisher"))});
            if (publisher == null) {
                // Subscribers before the failing map have already been passed to saveOne.
                throw new KDBizException("消息发布者不存在：" + subscriber.get("msgpublisher"));
            }
            // The subscriber number is the match key: an existing row is updated, otherwise an
            // empty one is created.
            DynamicObject row = subscriberHelper.queryOne("id", new QFilter[]{new QFilter("number", "=", subscriber.get("number"))});
            if (row == null) {
                row = subscriberHelper.generateEmptyDynamicObject();
            }
            // Every map key is set as a property of the row, so the keys must be property names of
            // hrcs_msgsubscriber.
            for (Map.Entry<String, Object> entry : subscriber.entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
            // Must follow the copy loop, which set msgpublisher to the number string; this
            // replaces it with the publisher object.
            row.set("msgpublisher", publisher);
            subscriberHelper.saveOne(row);
            // Read after saveOne so new rows report their id; ids follow the input order.
            ids.add(row.getPkValue());
        }
        return ids;
    }
}
