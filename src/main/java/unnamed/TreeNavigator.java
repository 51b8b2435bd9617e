package unnamed;

import java.util.Vector;

import principal.MIDletPOPS;

public final class TreeNavigator {

    public MIDletPOPS midlet;
    public TreeNode currentNode;
    public NodeState currentModule;
    public int depth;

    public Vector childNodes = new Vector();
    /**
     * history is static, so every navigator shares one stack of parent nodes, while depth counts
     * only the pushes made through this instance.
     */
    public static Vector history = new Vector();
    public boolean pending = false;

    /**
     * Any exception while building the first NodeState is swallowed, leaving currentModule null.
     */
    public TreeNavigator(TreeNode node, MIDletPOPS midlet) {
        this.midlet=midlet;
        try {
            depth=0;
            currentNode = node;
            currentModule = new NodeState(currentNode);
        } catch (Exception ex) {
            
        }
    }

    /**
     * Returns -1 at the top level. Otherwise it restores the last pushed node, resets the shared
     * list position and returns 0.
     */
    public final int goBack() {
        if (depth==0) {
            return -1;
        } else {
            depth--;
            childNodes.removeAllElements();

            
            // Getting back into the old node
            currentNode = (TreeNode)history.lastElement();
            currentModule = new NodeState(currentNode);

            AppState.listIndex = 0;
            AppState.listCursor = 0;
            AppState.listFirst = 0;


            history.removeElement(history.lastElement());            
        }
        return 0;
    }

    /**
     * num_hijo indexes the visible, non-submodule children. Returns -1 for a leaf with call type
     * "null" that is not typed "modulo", -2 for a call type "false" node reached from a non-module
     * node, and 0 otherwise.
     */
    public final int selectChild(Vector vectorNodes, int num_hijo) {
        TreeNode tmp_node = null;
        NodeState tmp_state = null;
        Vector tmp_childs = null;
		int count_modulos = 0;

		// Calculamos cuantos de los hijos son submodulos
		//Cogemos todos los nodos que cuelguen de modulo actual
		if (!(tmp_childs = currentNode.children).isEmpty()) {

			int i = 0;

			// Only the submodules before the chosen child are counted, so num_hijo plus their
			// count is the chosen child's index among all children.
			for (i=0; i <= num_hijo + count_modulos; i++) {
				NodeState nuevo = new NodeState((TreeNode)tmp_childs.elementAt(i));
				if ( nuevo.isSubmodule) { 
					count_modulos++;
					AppState.listIndex = 0;
					AppState.listCursor = 0;
					AppState.listFirst = 0;

				}

			}

			// Seleccionamos el nodo calculado
			tmp_node = (TreeNode)tmp_childs.elementAt(num_hijo+count_modulos);

			// Guardamos el estado del nodo seleccionado
			tmp_state = new NodeState(tmp_node);
		}

        // At depth above zero the current node must have children, because tmp_state is only set
        // when it does.
        if ( ( this.depth != 0) // si no estamos en el primer nodo
			&& tmp_state.call.type.equals("null") 
			&& !tmp_node.hasType("modulo")) {
            return -1; // Salimos del metodo sin hacer nada
        }

        // Si me encuentro en un nodo MODULO
        if (currentModule.isModule()) {
            Vector nodes;

			// Cogemos todos los nodos que cuelguen de modulo actual
            if (!(nodes = currentNode.children).isEmpty()){

                // Guardo el currentNode antiguo en el vectorNodos
                TreeNavigator.history.addElement(currentNode);
                // The submodule offset counted above maps num_hijo to the child, as in the other
                // branch.
                depth++;
                childNodes.removeAllElements();

                // Encojo el modulo seleccionado 
                currentNode = (TreeNode)nodes.elementAt(num_hijo+count_modulos);
                currentModule = new NodeState(currentNode);
                AppState.listIndex = 0;
                AppState.listCursor = 0;
                AppState.listFirst = 0;

            }

			// Si me encuentro en un nodo NODO_PADRE
        } else {
            
			// Guardo el currentNode antiguo en el vectorNodos
            TreeNavigator.history.addElement(currentNode);
            depth++;

            childNodes.removeAllElements();


            if (currentModule.call.type.equals("null")) {

                // Sino es modulo, salimos sin hacer nada
                if (!currentNode.hasType("modulo")) {
                    depth--;
                    history.removeElementAt(history.size() - 1);
                    return -1;
                } else {
				
                    Vector tmp_vector;

                    count_modulos = 0;
                    //Cogemos todos los nodos que cuelguen de modulo actual
                    if (!(tmp_vector = currentNode.children).isEmpty()) {

						int i = 0;

						for (i=0; i <= num_hijo + count_modulos; i++) {
							NodeState nuevo = new NodeState((TreeNode)tmp_vector.elementAt(i));
							if ( nuevo.isSubmodule) {
								count_modulos++;
								AppState.listIndex = 0;
								AppState.listCursor = 0;
								AppState.listFirst = 0;
							}
						}

						// Submodules are hidden from the list, so the count of those before the
						// chosen child is added to num_hijo. Example: two submodules first and
						// num_hijo 0 select child 2.
						currentNode = (TreeNode)tmp_vector.elementAt(num_hijo+count_modulos);
						currentModule = new NodeState(currentNode);
						AppState.listIndex = 0;
						AppState.listCursor = 0;
						AppState.listFirst = 0;
					}
				}

            } else if (!currentModule.call.type.equals("true") && currentModule.call.type.equals("false")) {
                // Reached only for a call type of exactly "false".
                return -2;
            }
        }
        return 0;
    }

    /**
     * Module nodes, and "modulo" nodes without a call, show their children in place.
     */
    private boolean isExpandable() {
        if (currentModule.isModule()) {
            return true;
        } else {
            if(currentNode.hasType("modulo") && currentModule.call.type.equals("null")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns childNodes, or null for a non-expandable node with call type "null". Call type
     * "true" only sets AppState.childXmlPending and "false" opens a URL. Children are appended to
     * childNodes, which is emptied only by goBack and selectChild.
     */
    public final Vector loadChildren() {
        Vector tmp_childs = null;

        // Si el nodo es expandible se copian sus hijos,
        // salvo los que son submodulos
        if (isExpandable()) {
            tmp_childs = currentNode.children;


            int i = 0;
            // Copiamos los hijos filtrados 
			for (i=0; i < tmp_childs.size(); i++) {
			    NodeState nuevo = new NodeState((TreeNode)tmp_childs.elementAt(i));

				// los submodulos no se muestran
				if ( nuevo.isSubmodule) {
					AppState.listIndex = 0;
					AppState.listCursor = 0;
					AppState.listFirst = 0;

				} else {
					childNodes.addElement(nuevo);
				}
			}

        } else if (currentModule.call.type.equals("true")) {
            AppState.childXmlPending = true;
        } else if (currentModule.call.type.equals("false")) {
            // Nodo de URL: con "@" se lanza el servicio indicado
            // por el prefijo numerico, sin "@" se abre la URL
            String url = currentModule.call.target;
            // With "@", the number before it picks a service (3 AC, 4 B2, 5 B1) and the text after
            // "@" is passed on. Other numbers do nothing, and a non-numeric prefix is swallowed by
            // the catch. Example: "4@abc" launches B2 with "abc".
            if (url.indexOf("@") != -1) {
                 try {
                    int tipo_comunicacion = Integer.parseInt(url.substring(0, url.indexOf("@")));
                    switch (tipo_comunicacion) {

					case 3:
                        AppState.launchService("AC", url.substring(url.indexOf("@") + 1, url.length()));
                        break;
                    case 4:
                        AppState.launchService("B2", url.substring(url.indexOf("@") + 1, url.length()));
                        break;
					case 5:
                        AppState.launchService("B1", url.substring(url.indexOf("@") + 1, url.length()));
                        break;
                    default:
                        break;
                    }

                } catch (Exception e) {
                    
                }

            } else {
                try {

                    // Without "@" the whole target goes to platformRequest, and failures are
                    // swallowed.
                    midlet.platformRequest(url);
                } catch (Exception e) {
                   
                }
            }

        } else if (currentModule.call.type.equals("null")) {
            return null;
        }
        return childNodes;
    }

}
