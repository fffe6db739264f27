package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DorisTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void aRecordOnSendToDorisIsLoadedIntoItsTableAndOneWithoutTableIsNot() throws Exception {
        Harness.sendService.sendKafKa("send_to_doris", "{\"message\":\"no table\"}");
        Harness.sendService.sendKafKa("send_to_doris", "{\"table\":\"doris_test\",\"message\":\"a|b\"}");

        Harness.await(() -> Harness.gateway.dorisRows.containsKey("doris_test"));
        // The message is loaded as it stands, with its | kept.
        assertEquals(Collections.singletonList("a|b"), Harness.gateway.dorisRows.get("doris_test"));
        assertFalse(Harness.gateway.dorisRows.values().stream().anyMatch(rows -> rows.contains("no table")));
    }

    @Test
    void aPushParamThatIsNotJsonSendsNothingAndThrowsNothing() {
        int pushes = Harness.push.pushes.size();
        assertDoesNotThrow(() -> Harness.sendService.push("not json"));
        assertEquals(pushes, Harness.push.pushes.size());
    }
}
