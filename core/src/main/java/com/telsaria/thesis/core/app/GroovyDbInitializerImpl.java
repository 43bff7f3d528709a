package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ServerConfig;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.security.app.Authentication;

import groovy.lang.Binding;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;

/**
 * Groovy init scripts generate initial db content.
 * <br>For each executed script, there will be a record in SYS_DB_CHANGELOG with IS_INIT = true and script name field.
 * <br>Init scripts placed in {@code db/30-thesis/init/groovy/}
 *
 * <br>On each server startup we will run groovy scripts:
 * <ul>
 *     <li>... whose name starts with "init" (ignoring non-letter characters), even if already executed
 *     <li>... that had not been executed yet
 * </ul>
 * A script ending with "Released.groovy" is skipped if it or its counterpart without "Released" was already executed.
 *
 * <p>
 * You can create a file in ${conf_dir} with the same name as a groovy script,
 * this file will be used instead of the one in *.jar.
 * <br><em>Only one file with a given name, the definition should be in the scripts directory!</em>
 */
@ManagedBean("ts_GroovyDbInitializer")
@Scope("prototype")
@SuppressWarnings("unused")
public class GroovyDbInitializerImpl implements GroovyDbInitializer {
    private static Log log = LogFactory.getLog(GroovyDbInitializerImpl.class);

    @Inject
    protected GlobalConfig globalConfig;
    @Inject
    protected ServerConfig serverConfig;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Authentication authentication;
    @Inject
    protected Scripting scripting;

    protected String pathToGroovyInitDir;
    protected List<Path> allInitScripts;
    protected Set<String> alreadyExecutedScripts;

    //a file matching any of these predicates is skipped
    protected final Collection<Predicate<Path>> excludeFilters;

    /**
     * @param excludeFilters predicates which decide whether to skip file or not
     */
    @SuppressWarnings("WeakerAccess")
    public GroovyDbInitializerImpl(Collection<Predicate<Path>> excludeFilters) {
        this.excludeFilters = excludeFilters;
    }

    @PostConstruct
    public void postConstruct() {
        // The init directory is fixed relative to the server db dir, and every changelog name is
        // stored relative to it, so moving it changes which scripts count as executed.
        pathToGroovyInitDir = serverConfig.getDbDir() + "/30-thesis/init/groovy";
        allInitScripts = findInitGroovyScripts();
        // The executed set is read once, when the prototype bean is built; rows inserted later by
        // initialize() are not added to it.
        alreadyExecutedScripts = new HashSet<>(getExecutedScripts());
    }

    @Override
    public void initialize() {
        // Scripts run inside one authentication block, and end() runs even when a script throws
        // and stops the rest.
        authentication.begin();
        try {
            // Scripts run in sorted full-path order, so a renamed file can change when it runs
            // relative to the others.
            allInitScripts.forEach(this::applyInitScript);
        } finally {
            authentication.end();
        }
    }

    protected List<Path> findInitGroovyScripts() {
        Path groovyInitDir = Paths.get(pathToGroovyInitDir);
        if (!Files.exists(groovyInitDir)) {
            return Collections.emptyList();
        }

        // Only ".groovy" files are kept, sorted by full path string, for example "a/b.groovy"
        // before "a/c.groovy".
        return getDirFilesRecursively(groovyInitDir).stream()
                .filter(f -> f.toString().endsWith(".groovy"))
                .sorted(Comparator.comparing(Path::toString))
                .collect(Collectors.toList());
    }

    protected void applyInitScript(Path path) {
        Path relativeFilePath = Paths.get(pathToGroovyInitDir).relativize(path);

        // Lookup uses the path relative to the init dir, the same form written by
        // createDbChangelog.
        boolean alreadyExecuted = alreadyExecutedScripts.contains(relativeFilePath.toString());
        // Executed scripts whose simple name starts with "init" after dropping non-letters run
        // again on each start, for example "01_init.groovy" becomes "init".
        if (alreadyExecuted && !isInitScript(path)) {
            return;
        }

        // A "Released" script already run, or whose plain counterpart ran, is skipped even if it
        // is an init script.
        if (isReleasedScriptAlreadyExecuted(relativeFilePath.toString())) {
            return;
        }

        runGroovyScript(path);

        // Rerun init scripts are not logged twice, so each relative name gets at most one
        // changelog row from here.
        if (!alreadyExecuted) {
            createDbChangelog(relativeFilePath);
        }
    }

    protected boolean isReleasedScriptAlreadyExecuted(String pathStr) {
        if (!pathStr.endsWith("Released.groovy")) {
            return false;
        }

        return alreadyExecutedScripts.contains(pathStr)
                || alreadyExecutedScripts.contains(pathStr.replaceFirst("Released.groovy", ".groovy"));
    }

    protected boolean isInitScript(Path path) {
        // Digits, dashes and underscores are dropped before the case-insensitive prefix check.
        return getSimpleName(path).replaceAll("[^a-zA-Z]", "").toLowerCase().startsWith("init");
    }

    protected void runGroovyScript(Path path) {
        log.info("Running groovy init script: " + path);
        // A conf-dir file is matched by simple name only, so two scripts with the same name in
        // different subdirectories share one override.
        Path scriptFromConfDir = Paths.get(globalConfig.getConfDir()).resolve(getSimpleName(path));
        if (Files.exists(scriptFromConfDir)) {
            path = scriptFromConfDir;
        }
        try {
            // Backslashes become forward slashes so Windows paths are accepted as script names.
            String fileName = path.toString().replace('\\', '/');
            scripting.runGroovyScript(fileName, new Binding());
        } catch (Exception e) {
            log.error("Failed run " + path.toString(), e);
            // The failure is rethrown, so one broken script stops the remaining scripts and its
            // changelog row is not written.
            throw new RuntimeException(String.format("Exception while running groovy init script from file %s", path), e);
        }
    }

    protected String getSimpleName(Path path) {
        return path.getName(path.getNameCount() - 1).toString();
    }

    protected void createDbChangelog(Path path) {
        persistence.createTransaction().execute((Transaction.Callable<Void>) em -> {
            // IS_INIT is always 1 for rows written here.
            em.createNativeQuery("insert into SYS_DB_CHANGELOG (SCRIPT_NAME, IS_INIT)" +
                    "    values (?, 1)")
                    .setParameter(1, path.toString())
                    .executeUpdate();
            return null;
        });
    }

    protected List<Path> getDirFilesRecursively(Path dir) {
        try {
            List<Path> allInitScripts = new ArrayList<>();

            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // A matching filter on a file skips only that file, because visitFile is not
                    // called for directories.
                    if (excludeFilters.stream().anyMatch(f -> f.test(file))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    if (attrs.isRegularFile()) {
                        allInitScripts.add(file);
                    }

                    return FileVisitResult.CONTINUE;
                }
            });

            return allInitScripts;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    protected List<String> getExecutedScripts() {
        // All changelog names are returned, not only init rows, so any script recorded there
        // counts as executed.
        return persistence.createTransaction().execute((Transaction.Callable<List<String>>) em ->
                em.createNativeQuery("select SCRIPT_NAME from SYS_DB_CHANGELOG")
                        .getResultList());
    }
}
