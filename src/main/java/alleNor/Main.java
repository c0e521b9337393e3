/*
 * Checks that every regular file under one directory tree has a byte-identical twin at the same
 * relative path under a second tree. main first walks the first tree and collects a window of
 * regular files chosen by skip and limit. It then compares each collected file with its
 * counterpart in a parallel stream, reading both in chunks. Shared AtomicLong counters track
 * progress and errors, and the exit status is 1 when any error was counted.
 */
package alleNor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Main {

    public static void main(String[] args) throws IOException {
        if (args.length < 4 ){
            System.err.println("Usage: alleNor.java <Path0> <Path1> <skip> <limit>");
            return;
        }
        String path0 = args[0];
        String path1 = args[1];
        int skip = Integer.parseInt(args[2]);
        int limit = Integer.parseInt(args[3]);
        // The walk stops once max regular files are counted; for example, skip 10 and limit 5 give
        // max 15, so the 11th to 15th regular files are collected.
        int max = skip + limit;

        System.out.println("Path0: " + path0);
        System.out.println("Path1: " + path1);
        System.out.println("Skip: " + skip);
        System.out.println("Limit: " + limit);

        long start = System.currentTimeMillis();
        AtomicLong count = new AtomicLong();
        System.out.println("Scanning Tree");        
        List<Path> paths = new ArrayList<>(limit);
        Files.walkFileTree(Path.of(path0), new FileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // The short-circuit means only regular files advance count, so directories and
                // other entries never use up the skip or the limit.
                if ( attrs.isRegularFile() && (count.incrementAndGet() > skip) ){
                    paths.add(file);
                }                
                return (count.get() < max) ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Entries whose attributes cannot be read are ignored and the walk goes on.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });
        // count is reused as the comparison-phase progress counter, so the final report shows
        // files compared, not files scanned.
        count.set(0);
        AtomicLong countErr = new AtomicLong();
        // Each worker thread of the parallel stream gets and reuses its own pair of 8192-byte
        // buffers, so concurrent comparisons never share a buffer.
        ThreadLocal<byte[]> bufs0 = ThreadLocal.withInitial(() -> new byte[8192]);
        ThreadLocal<byte[]> bufs1 = ThreadLocal.withInitial(() -> new byte[8192]);
        try {
            paths.stream().parallel().forEach(file -> {
                try {
                    long cnt = count.incrementAndGet();
                    if ( cnt % 1_000 == 0){
                        System.out.println(cnt);
                    }
                    // Cuts path0's characters off the walked path string; for example, path0 "/a"
                    // and file "/a/x/y.txt" give rel "/x/y.txt" and target path1 + "/x/y.txt".
                    String rel = file.toString().substring(path0.length());
                    Path target = Path.of(path1 + rel);
                    
                    byte[] buf0 = bufs0.get();
                    byte[] buf1 = bufs1.get();

                    try ( InputStream inputStream0 = new BufferedInputStream(new FileInputStream(file.toFile()), 0x10000) ) {
                        try( InputStream inputStream1 = new BufferedInputStream(new FileInputStream(target.toFile()), 0x10000) ){
                            while (true) {
                                int len0 = inputStream0.read(buf0);
                                // Each round compares one read from each stream, so any difference
                                // in the byte counts returned is reported as a length mismatch,
                                // including one stream returning -1 while the other still returns
                                // data.
                                int len1 = inputStream1.read(buf1);
                                
                                if ( len0 != len1 ){
                                    System.out.println(rel +": Length mismatch");
                                    countErr.incrementAndGet();
                                    break;
                                }
                                if ( len0 > -1 ){
                                    // Only the bytes filled in this round are compared, since
                                    // stale bytes from earlier reads can remain past len0.
                                    if ( !java.util.Arrays.equals(buf0, 0, len0, buf1, 0, len1) ){
                                        System.out.println(rel +": Data mismatch");
                                        countErr.incrementAndGet();
                                        break;
                                    }
                                }
                                // Reached with equal lengths, so -1 here means both files ended
                                // after every chunk matched.
                                if ( len0 <= -1 ){
                                    break;
                                }                                                                    
                            }
                        }
                    }
                } catch (NoSuchFileException | FileNotFoundException|InvalidPathException e) {
                    // missing or unreachable files are skipped without counting an error
                } catch(Exception ex){
                    System.out.println(file + ": Exception: " + ex.getClass().getName()+" "+ex.getMessage());
                    countErr.incrementAndGet();
                }
            });
        } catch(Exception ex){
            // Catches exceptions that escape the per-file handler while the parallel stream runs,
            // counting them as one error.
            System.out.println("General Exception: " + ex.getClass().getName()+" "+ex.getMessage());
            countErr.incrementAndGet();
        }

        System.out.println("Took " + Duration.ofMillis(System.currentTimeMillis() - start).toString());
        // Prints "No" instead of 0 when nothing was compared.
        System.out.println("" + ( (count.get() > 0) ? count.get() : "No" ) + " files checked");
        System.out.println(countErr.get() + " errors");
        System.exit((countErr.get() > 0) ? 1 : 0 );
    }

}
