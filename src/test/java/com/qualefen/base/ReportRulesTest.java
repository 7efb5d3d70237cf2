package com.qualefen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.qualefen.base.hawk.crash.data.MiddleOutFallbackStrategy;
import com.qualefen.base.hawk.crash.data.RemoveRepeatsStrategy;
import com.qualefen.base.util.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The rules beneath the reports: the record caps trimSessionFiles applies (oldest name first) and
 * the trimming of stack traces before they are written.
 */
public class ReportRulesTest {
    private static final Comparator<File> OLDEST_FIRST = Comparator.comparing(File::getName);
    private static final FilenameFilter API = (dir, name) -> name.endsWith(".api");
    private static final FilenameFilter CRASH = (dir, name) -> name.endsWith(".crash");
    private static final FilenameFilter NONE = (dir, name) -> false;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void capsDeleteTheOldestOfTheirOwnKind() throws Exception {
        for (String name : new String[]{"1.crash", "2.crash", "3.crash", "4.crash", "1.api", "2.api", "3.api", "x.anr"}) {
            folder.newFile(name);
        }
        File dir = folder.getRoot();
        assertEquals(2, CommonUtils.capFileCount(dir, CRASH, 2, OLDEST_FIRST));
        assertEquals("[1.api, 2.api, 3.api, 3.crash, 4.crash, x.anr]", names(dir));
        assertEquals(2, CommonUtils.capFileCount(dir, CRASH, 5, OLDEST_FIRST));

        // The API cap counts the other kinds too, but deletes API records only.
        assertEquals(4, CommonUtils.capFileCount(dir, API, CRASH, NONE, NONE, 4, OLDEST_FIRST));
        assertEquals("[2.api, 3.api, 3.crash, 4.crash, x.anr]", names(dir));
        assertEquals(2, CommonUtils.capFileCount(dir, API, CRASH, NONE, NONE, 1, OLDEST_FIRST));
        assertEquals("[3.crash, 4.crash, x.anr]", names(dir));
    }

    @Test
    public void stackTracesAreTrimmedByRepeatsThenFromTheMiddle() {
        StackTraceElement[] recursion = frames("top", "a", "b", "a", "b", "a", "b", "a", "b", "main");
        assertArrayEquals(frames("top", "a", "b", "a", "b", "main"),
                new RemoveRepeatsStrategy(2).getTrimmedStackTrace(recursion));
        // Short enough: left alone; repeats removal is enough: its result; else first and last.
        MiddleOutFallbackStrategy strategy = new MiddleOutFallbackStrategy(6, new RemoveRepeatsStrategy(2));
        assertArrayEquals(frames("a", "b", "a", "b", "a", "b"),
                strategy.getTrimmedStackTrace(frames("a", "b", "a", "b", "a", "b")));
        assertArrayEquals(frames("top", "a", "b", "a", "b", "main"), strategy.getTrimmedStackTrace(recursion));
        assertArrayEquals(frames("1", "2", "3", "6", "7", "8"),
                strategy.getTrimmedStackTrace(frames("1", "2", "3", "4", "5", "6", "7", "8")));
    }

    private static StackTraceElement[] frames(String... methods) {
        return Arrays.stream(methods).map(m -> new StackTraceElement("App", m, "App.java", 1))
                .toArray(StackTraceElement[]::new);
    }

    private static String names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
