package unnamed;

/**
 * What TreeNavigator needs of a home tree node: its label, whether it is a module or a hidden
 * submodule, and its call (type "true" for a child tree, "false" for a link, "null" for none)
 * with its target.
 */
public final class NodeState {
    public String label;
    public boolean isSubmodule;
    public Call call;
    public Module module;
    private final boolean moduleNode;

    public static final class Call {
        public String type;
        public String target;
    }

    public static final class Module {
        public String name;
    }

    public NodeState(TreeNode node) {
        label = node.getAttribute("label");
        isSubmodule = node.getName().equals("submodule");
        moduleNode = node.getName().equals("home") || node.getName().equals("module");
        call = new Call();
        TreeNode callNode = node.getChild("call");
        call.type = callNode.getAttribute("type").equals("") ? "null" : callNode.getAttribute("type");
        call.target = callNode.getAttribute("target");
        module = new Module();
        module.name = node.getAttribute("module");
    }

    public final boolean isModule() {
        return moduleNode;
    }
}
