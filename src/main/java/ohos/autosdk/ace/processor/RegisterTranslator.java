package ohos.autosdk.ace.processor;

import com.sun.source.tree.Tree;
import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import java.util.List;
import java.util.Optional;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;

import ohos.autosdk.ace.spec.ClassInfo;

/**
 * This is a utility class for inserting register statements into annotated ability.
 * It leverages the compiler API of javac to manipulate AST elements.
 */
public class RegisterTranslator {
    private final Elements elements;
    private final Messager messager;
    private final TreeMaker treeMaker;
    private final Trees trees;
    private final Names names;

    RegisterTranslator(ProcessingEnvironment processEnv) {
        elements = processEnv.getElementUtils();
        trees = Trees.instance(processEnv);

        messager = processEnv.getMessager();
        /* javac-specific */
        JavacProcessingEnvironment env = (JavacProcessingEnvironment) processEnv;
        treeMaker = TreeMaker.instance(env.getContext());
        names = Names.instance(env.getContext());
    }

    /**
     * Convert from {@link String} to javac internal {@link Name}.
     *
     * @param nameStr string
     * @return javac internal Name
     */
    private Name getName(String nameStr) {
        return names.fromString(nameStr);
    }

    void insertStmts(List<ClassInfo> infos) {
        infos.forEach(classInfo ->
                insertStmts(classInfo.getRegisterTo(), classInfo.getSimpleName()));
    }

    /**
     * Insert register statements into the correct AST elements.
     *
     * @param targetName Name of the target class.
     * @param annotatedClass The class that will be registered as IPC service.
     */
    void insertStmts(String targetName, String annotatedClass) {
        // When the target cannot be resolved, a warning has already been printed and no statement
        // is inserted.
        getTree(targetName).ifPresent(jcTree -> jcTree.accept(new Session(annotatedClass)));
    }

    /**
     * AST-specific:
     * Since the target class (the one we need to modify) may have _not_ been compiled.
     * the only data structure we can access is the {@link JCTree} (compiler-specific).
     * All corresponding nodes in this tree are expected to be the pointed to the same object as they
     * are defined in the compilation unit (source code mapping).
     *
     * @param name The qualified name of target class.
     * @return The AST node that defines this target class.
     */
    Optional<JCTree> getTree(String name) {
        // targetName must be a fully qualified class name, the registerTo value as given.
        TypeElement target = elements.getTypeElement(name);
        if (target == null) {
            warning("Cannot find class: " + name + " in current processing environment.");
            return Optional.empty();
        }

        // getTree returns null when the class has no source tree in this compilation. Null fails
        // the instanceof test below and is reported as an illegal value.
        Tree tree = trees.getTree(target);
        if (tree instanceof JCTree) {
            return Optional.of((JCTree) tree);
        } else {
            warning("Illegal <registerTo> value: " + name);
            return Optional.empty();
        }
    }

    private void warning(String msg) {
        messager.printMessage(Diagnostic.Kind.WARNING, msg);
    }

    /**
     * The actual entry point of insertion of a syntax tree.
     */
    class Session extends TreeTranslator {
        private final String annotatedClass;

        Session(String annotatedClass) {
            this.annotatedClass = annotatedClass;
        }

        @Override
        public void visitMethodDef(JCTree.JCMethodDecl tree) {
            if (tree == null) {
                return;
            }
            // Child nodes are translated first, then the register statements are prepended to this
            // method's body.
            super.visitMethodDef(tree);
            // Matches on name alone, so every method called onStart in the visited tree gets the
            // call, whatever its parameters.
            if (tree.getName().contentEquals("onStart")) {
                com.sun.tools.javac.util.List<JCTree.JCStatement> stmts = tree.getBody().getStatements();
                // Builds "<annotatedClass>Stub.register(this);", for example
                // "CalcAbilityStub.register(this);". The class is referenced by its bare simple
                // name.
                JCTree.JCMethodInvocation invocation = treeMaker.Apply(com.sun.tools.javac.util.List.nil(),
                        treeMaker.Select(treeMaker.Ident(getName(getStubName(annotatedClass))),
                                getName("register")),
                        com.sun.tools.javac.util.List.of(treeMaker.Ident(getName("this"))));
                stmts = stmts.prepend(treeMaker.Exec(invocation));
                // The javac List is immutable. prepend returns a new list, which has to be written
                // back into the body, or the insertion is lost.
                tree.body.stats = stmts;
            }
            if (tree.getName().contentEquals("onStop")) {
                com.sun.tools.javac.util.List<JCTree.JCStatement> stmts = tree.getBody().getStatements();
                JCTree.JCMethodInvocation invocation = treeMaker.Apply(com.sun.tools.javac.util.List.nil(),
                        treeMaker.Select(treeMaker.Ident(getName(getStubName(annotatedClass))),
                                getName("deregister")),
                        com.sun.tools.javac.util.List.nil());
                // Prepends "<annotatedClass>Stub.deregister();" with no arguments, so it runs
                // before the existing onStop statements.
                stmts = stmts.prepend(treeMaker.Exec(invocation));
                tree.body.stats = stmts;
            }
        }

        private String getStubName(String name) {
            return name + "Stub";
        }
    }
}
