/*
 * Runs save, submit, audit and unaudit on mpdm_course records through Runner. It checks the
 * returned success flag, messages and successIds, and reads the stored course back through
 * BusinessDataServiceHelper. Records come from course(), which builds one course with id 501, two
 * stage rows and every quote mark set to B, and run() wraps a single record into an action. The
 * unaudit tests instead place a course already at status C under the input's data and name it by
 * id.
 */
package kd.bd.mpdm.opplugin.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CourseOpTest {

    /**
     * Builds the course from single-quoted JSON. The retraining argument is spliced in verbatim
     * just before coursestage, so it must be empty or a run of key/value pairs ending in a comma.
     * The tests compare classHour with stage1 + stage2: 16 against 6 + 10 passes, and 16 against 6
     * + 9 is refused.
     */
    private static JSONObject course(String retraining, int classHour, int stage1, int stage2) {
        return JSON.parseObject("{'id':501,'number':'KC-001','billstatus':'A','classhour':" + classHour + ","
            + retraining + "'coursestage':[{'stageclasshour':" + stage1 + "},{'stageclasshour':" + stage2 + "}],"
            + "'applytype':[{'applyisquote':'B'},{'applyisquote':'B'}],'precourse':[{'preisquote':'B'}]}");
    }

    private static JSONObject run(String operation, JSONObject record) {
        JSONObject input = new JSONObject();
        input.put("action", JSON.parseObject("{'operation':'" + operation + "','entity':'mpdm_course'}"));
        // The records array holds exactly one record per run.
        input.getJSONObject("action").put("records", new Object[] {record});
        return Runner.run(input);
    }

    @Test
    public void goodCourseIsStoredOnSave() {
        JSONObject out = run("save", course("", 16, 6, 10));
        assertTrue(out.getBooleanValue("success"));
        assertEquals(501L, out.getJSONArray("successIds").getLongValue(0));
        // Reading the course back shows that both stage rows were stored with it.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(501L, "mpdm_course").getDynamicObjectCollection("coursestage").size());
    }

    @Test
    public void stageHoursMustAddUpOnSaveSubmitAndAudit() {
        // The same mismatched hours (6 + 9 against 16) go through each operation in turn. The
        // operation name is the assertion message, so a failure shows which operation let the
        // course through.
        for (String op : new String[] {"save", "submit", "audit"}) {
            JSONObject out = run(op, course("", 16, 6, 9));
            assertFalse(op, out.getBooleanValue("success"));
            assertEquals(op, "阶段课时数之和必须等于总课时数。", out.getJSONArray("messages").getString(0));
            // An empty successIds shows the record was refused, not merely warned about.
            assertTrue(op, out.getJSONArray("successIds").isEmpty());
        }
    }

    @Test
    public void retrainingCourseNeedsItsCycle() {
        // A retrainingcycle of 0 counts as missing. The second run gives a cycle of 12 but no
        // cycle unit, so the next required field is reported.
        JSONObject out = run("save", course("'retrainingcourse':true,'retrainingcycle':0,", 16, 6, 10));
        assertFalse(out.getBooleanValue("success"));
        assertEquals("请按要求填写“复训周期”。", out.getJSONArray("messages").getString(0));
        out = run("save", course("'retrainingcourse':true,'retrainingcycle':12,", 16, 6, 10));
        assertEquals("请按要求填写“周期单位”。", out.getJSONArray("messages").getString(0));
    }

    @Test
    public void everyCourseOfABatchIsChecked() {
        JSONObject action = JSON.parseObject("{'operation':'save','entity':'mpdm_course'}");
        // Two records go in one action: the first lacks a retraining cycle, and the second,
        // re-numbered to 502, has 6 + 9 hours against 16. Both errors must appear, in record
        // order, so checking does not stop at the first bad course.
        action.put("records", new Object[] {course("'retrainingcourse':true,'retrainingcycle':0,", 16, 6, 10),
            course("", 16, 6, 9).fluentPut("id", 502)});
        JSONObject input = new JSONObject();
        input.put("action", action);
        JSONObject out = Runner.run(input);
        assertEquals("[\"请按要求填写“复训周期”。\",\"阶段课时数之和必须等于总课时数。\"]", out.getString("messages"));
        assertTrue(out.getJSONArray("successIds").isEmpty());
    }

    @Test
    public void unauditKeepsTheQuoteMarksOfAReferencedCourse() {
        JSONObject stored = course("", 16, 6, 10);
        stored.put("billstatus", "C");
        // The course is stored as audited (C), and a mpdm_courseplan row points at it through a
        // $ref, so the course is referenced when it is unaudited.
        JSONObject input = JSON.parseObject("{'data':{'mpdm_course':[" + stored.toJSONString() + "],"
            + "'mpdm_courseplan':[{'id':1,'course':{'$ref':'mpdm_course','id':501}}]},"
            + "'action':{'operation':'unaudit','entity':'mpdm_course','ids':[501]}}");
        assertTrue(Runner.run(input).getBooleanValue("success"));
        DynamicObject course = BusinessDataServiceHelper.loadSingle(501L, "mpdm_course");
        // Because of that reference, the B marks on both entries survive the unaudit.
        assertEquals("B", course.getDynamicObjectCollection("applytype").get(0).getString("applyisquote"));
        assertEquals("B", course.getDynamicObjectCollection("precourse").get(0).getString("preisquote"));
    }

    @Test
    public void unauditClearsTheQuoteMarks() {
        JSONObject input = new JSONObject();
        JSONObject stored = course("", 16, 6, 10);
        stored.put("billstatus", "C");
        // No plan references this course, so the unaudit returns it to status A and resets every
        // applytype row and the precourse row to A.
        input.put("data", JSON.parseObject("{'mpdm_course':[" + stored.toJSONString() + "]}"));
        input.put("action", JSON.parseObject("{'operation':'unaudit','entity':'mpdm_course','ids':[501]}"));
        JSONObject out = Runner.run(input);
        assertTrue(out.getBooleanValue("success"));
        DynamicObject course = BusinessDataServiceHelper.loadSingle(501L, "mpdm_course");
        assertEquals("A", course.getString("billstatus"));
        for (DynamicObject row : course.getDynamicObjectCollection("applytype")) {
            assertEquals("A", row.getString("applyisquote"));
        }
        assertEquals("A", course.getDynamicObjectCollection("precourse").get(0).getString("preisquote"));
    }
}
