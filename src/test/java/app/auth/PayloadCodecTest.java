/*
 * Checks that JsonSerializer writes valid JSON for awkward field values, and that one PayloadCodec
 * decodes whole answers while four threads use it at once. runTogether is shared with
 * OcraUtilsTest.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.StatusResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PayloadCodecTest {

    /**
     * The defaults cover a float, a char, a null object, a string with quotes and backslashes, a
     * null list element and an empty list. The serializer reads all of them through the getters.
     */
    public static class Node {
        private String name;
        private float weight = 0.5f;
        private char mark = 'x';
        private Node parent;
        private List<String> tags = Arrays.asList("a \"b\" \\c", null);
        private List<Node> children = Collections.emptyList();

        public String getName() {
            return name;
        }

        public float getWeight() {
            return weight;
        }

        public char getMark() {
            return mark;
        }

        public Node getParent() {
            return parent;
        }

        public List<String> getTags() {
            return tags;
        }

        public List<Node> getChildren() {
            return children;
        }
    }

    @Test
    public void nullsQuotesAndSmallNumbersGiveValidJson() throws Exception {
        Node root = new Node();
        root.name = "say \"hi\" \\ bye";
        // The second child is a default Node whose parent is null and whose children list is
        // empty, so serialization stops there. Its name stays null.
        root.children = Arrays.asList(null, new Node());

        JSONObject json = new JSONObject(JsonSerializer.toJson(root));
        assertEquals("say \"hi\" \\ bye", json.getString("name"));
        // A delta of 0 is enough because 0.5 is exact as a float.
        assertEquals(0.5, json.getDouble("weight"), 0);
        assertEquals("x", json.getString("mark"));
        assertTrue(json.isNull("parent"));
        JSONArray tags = json.getJSONArray("tags");
        assertEquals("a \"b\" \\c", tags.getString(0));
        assertTrue(tags.isNull(1));
        JSONArray children = json.getJSONArray("children");
        assertEquals(2, children.length());
        assertTrue(children.isNull(0));
        assertTrue(children.getJSONObject(1).isNull("name"));
    }

    @Test
    public void concurrentDecodingKeepsEachResponseWhole() throws Exception {
        PayloadCodec codec = new PayloadCodec();
        List<Callable<Void>> tasks = new ArrayList<>();
        // Each task's message is 3000 copies of one letter, from 'a' to 'd', so a decoded message
        // that mixes answers or is cut short fails the equality check.
        for (int t = 0; t < 4; t++) {
            StatusResponse response = new StatusResponse();
            char[] text = new char[3000];
            Arrays.fill(text, (char) ('a' + t));
            response.setMessage(new String(text));
            String encoded = Base64Util.encode(JsonSerializer.toBytes(response));
            tasks.add(() -> {
                for (int i = 0; i < 300; i++) {
                    // The null key matches a payload that was only Base64-encoded JSON.
                    assertEquals(response.getMessage(), codec.deserialize(null, encoded, StatusResponse.class).getMessage());
                }
                return null;
            });
        }
        runTogether(tasks);
    }

    /**
     * Runs the tasks on threads of their own at once and rethrows the first failure.
     */
    static void runTogether(List<Callable<Void>> tasks) throws Exception {
        // The pool has one thread per task, so all tasks run at once. An empty list would fail
        // here, since the pool size must be positive.
        ExecutorService pool = Executors.newFixedThreadPool(tasks.size());
        try {
            // get is called in task order and rethrows the first failed task's error wrapped in
            // ExecutionException. The pool is shut down even then.
            for (Future<Void> result : pool.invokeAll(tasks)) {
                result.get();
            }
        } finally {
            pool.shutdown();
        }
    }
}
