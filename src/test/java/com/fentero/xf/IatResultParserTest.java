/*
 * Checks that parse joins only the first candidate of each ws entry, ignoring keys such as sn, ls,
 * bg and sc, and throws JSONException on non-JSON input.
 */
package com.fentero.xf;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;

public class IatResultParserTest {
    @Test
    public void joinsTheFirstCandidateOfEachWordInOrder() throws JSONException {
        String result = "{\"sn\":2,\"ls\":false,\"ws\":[{\"bg\":0,\"cw\":[{\"w\":\"今天\",\"sc\":0},{\"w\":\"金天\",\"sc\":0}]},"
                + "{\"bg\":3,\"cw\":[{\"w\":\"天气\"},{\"w\":\"田七\"}]},{\"cw\":[{\"w\":\"。\"}]}]}";
        // 今天 + 天气 + 。; the second candidates 金天 and 田七 are dropped.
        assertEquals("今天天气。", IatResultParser.parse(result));
    }

    @Test(expected = JSONException.class)
    public void refusesWhatIsNotAResult() throws JSONException {
        IatResultParser.parse("not json");
    }
}
