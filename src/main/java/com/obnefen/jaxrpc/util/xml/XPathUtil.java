package com.obnefen.jaxrpc.util.xml;

import org.apache.log4j.Category;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for XPath handling
 *
 */
public class XPathUtil {

    private static final Category log = Category.getInstance(XPathUtil.class);


    /**
     * Add an XPath prefix to the current stringbuffer
     * @param currentNode the node to address
     * @param stringBuffer the current StringBuffer where the XPath is being constructed
     * @param rootNodeLocalName the local name of the element where the path stops
     */
    public static void calculateUniquePath(Node currentNode, StringBuffer stringBuffer, String rootNodeLocalName){

        // Builds the path from the node upward by inserting each segment at the front, joined by
        // "::". A node with no parent adds nothing.
        Node parent = currentNode.getParentNode();
        if (parent == null) {
            return;
        }

        // the index counts the siblings with the same node name up to and including this node
        NodeList list = parent.getChildNodes();
        // counter to keep track of the relevant siblings
        int count=0;
        for (int i=0;i<list.getLength();i++) {
            Node node = list.item(i);

            if (node.getNodeName().equals(currentNode.getNodeName())) {
                // The index is 1-based and counts only siblings with the same node name up to this
                // node. For example, the third <item> under the first <list> with root "list"
                // gives "list[1]::item[3]".
                count++;
                if (node.equals(currentNode)) {
                    // we found our node
                    if (stringBuffer.length()!=0) {
                        stringBuffer.insert(0,"::");
                    }
                    stringBuffer.insert(0,"]");
                    stringBuffer.insert(0,count);
                    stringBuffer.insert(0,"[");
                    stringBuffer.insert(0,currentNode.getLocalName());
                    // The root node is included, then the climb stops. With a null root, the climb
                    // goes up to the topmost element.
                    if (rootNodeLocalName==null ||!rootNodeLocalName.equals(currentNode.getLocalName())){
                        calculateUniquePath(parent,stringBuffer, rootNodeLocalName);
                    }
                   return;
                }

            }

        }
    }


}
