import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does the part of the {@code gradle} command that this machine can't start: hosts the build in
 * PROJECT_DIR in Gradle's real runtime ({@link ProjectBuilder}), evaluates its build.gradle and runs
 * each named task after the tasks it depends on, each once.
 *
 * <p>Usage: {@code java -cp CLASSPATH example/GradleHost.java PROJECT_DIR TASK...}
 */
public class GradleHost {

    public static void main(String[] args) {
        int status = 0;
        try {
            Project project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build();
            ((ProjectInternal) project).evaluate();
            Set<Task> done = new LinkedHashSet<Task>();
            for (int i = 1; i < args.length; i++) {
                run(project.getTasks().getByName(args[i]), done);
            }
            System.out.println("BUILD SUCCESSFUL");
        } catch (Throwable e) {
            Throwable root = e;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            System.out.println("BUILD FAILED: " + root.getMessage());
            status = 1;
        }
        // Gradle leaves non-daemon threads behind.
        System.exit(status);
    }

    private static void run(Task task, Set<Task> done) {
        if (!done.add(task)) {
            return;
        }
        for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
            run(dependency, done);
        }
        System.out.println("> Task " + task.getPath());
        task.getActions().forEach(action -> action.execute(task));
    }
}
