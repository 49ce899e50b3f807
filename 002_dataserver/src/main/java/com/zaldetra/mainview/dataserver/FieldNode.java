package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * FieldNode - representation of the system/service point/groups/fields
 * tree node.
 *
 */

@SuppressWarnings("serial")
public class FieldNode extends DefaultMutableTreeNode {
// Values 
    public enum NodeType {ROOT, PRODUCT, SYSTEM, TARGET, VIEW, FIELD, DUMMY};
    
    protected String name;
    protected boolean user = false;
    protected boolean customized = false;
    private String description = null;
    protected NodeType type;
    protected ServicePoint servicePoint = null;
    protected int interval = 0;
    protected int sampling = 0;
    protected String realTimeView = "N";

// Methods
//
// Constructors
/**
 * Constructor - Construct a new FieldNode for an service point value.
 * @param sp - the service point.
 * @param typ - the node type.
 */
    public FieldNode(ServicePoint sp, NodeType typ) {
        super();
        type = typ;
        if (sp == null) {
            throw new IllegalArgumentException("Null service point");
        }
        servicePoint = sp;
        // Only PRODUCT, SYSTEM and TARGET take their name from the service point, and only TARGET
        // copies its description. VIEW, FIELD and other types leave name null until it is set
        // elsewhere.
        switch (type) {
        case PRODUCT:
            name = servicePoint.product;
            break;
        case SYSTEM:
            name = servicePoint.system;
            break;
        case TARGET:
            name = servicePoint.context;
            description = servicePoint.description;
            break;
        default:
            break;
        }
    }
/**
 * Alternate Constructor
 * @param typ - the node type.
 */
    public FieldNode(NodeType typ) {
        super();
        type = typ;
        // This node has no service point, so getView, getField and compare cannot be used on it
        // because they dereference servicePoint.
        name = "<null>";
    }
/**
 * Alternate constructor - Construct a new FieldNode for a non-service
 *    point value.
 * @param sp - the service point.
 * @param n - the node value.
 * @param typ - the node type.
 */
    public FieldNode(ServicePoint sp, String n, NodeType typ) {
        super();
        if (sp == null) {
        	throw new IllegalArgumentException("Null service point");
        }
        servicePoint = sp;
        type = typ;
        name = n;
    }
/**
 * getDescription - get the node description.
 * @return - the description.
 */
    protected String getDescription() {
        return description;
    }
/**
 * setDescription - set the node description.
 * @param description - the new description value.
 */
    protected void setDescription(String description) {
        this.description = description;
    }
/**
 * getView - find or create a view node from the configuration.
 * @param config - the configuration XML tree.
 * @return the view.
 */
    protected XML getView(XML config) {
        return getView(config, true);
    }
/**
 * getView - find a view node from the configuration, perhaps
 * creating it in the process.
 * @param config - the configuration XML tree.
 * @param create - if the view is not found and allowed to be created.
 * @return the view,
 * or null if a create is not allowed and the view is not found.
 */
    protected XML getView(XML config, boolean create) {
        boolean found = false;
        FieldNode vnode = this;
        // A FIELD node reads view name, description, realTimeView and sampling from its parent, so
        // the parent must be a FieldNode of the view.
        if (type == NodeType.FIELD) vnode = (FieldNode) getParent();
        // This assumes the configuration already holds a "targets" element, because the result is
        // used without a check.
        XML tList = config.findElement("targets");
        XML target = null;
        for (int i = 0; i < tList.size(); i++) {
            target = tList.getElement(i);
            // A target matches only when context, system and server all agree. Product is matched
            // one level down.
            if (target.getAttribute("context").equals(servicePoint.context) &&
                target.getAttribute("system").equals(servicePoint.system) &&
                target.getAttribute("server").equals(servicePoint.server)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // With create false, the search stops here and the configuration is left unchanged.
            if (!create) return null;
            target = new XML("target");
            target.setAttribute("context", servicePoint.context);
            target.setAttribute("system", servicePoint.system);
            target.setAttribute("server", servicePoint.server);
            tList.add(target);
        }

        found = false;
        // Product elements are direct children of the target, so the target itself is the list
        // searched.
        XML pList = target;
        XML prod = null;
        for (int i = 0; i < pList.size(); i++) {
            prod = pList.getElement(i);
            if (prod.getAttribute("name").equals(servicePoint.product)) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (!create) return null;
            prod = new XML("product");
            prod.setAttribute("name", servicePoint.product);
            pList.add(prod);
        }

        found = false;
        // View elements are children of the product and are matched by the view node's name.
        XML vList = prod;
        XML vw = null;
        for (int i = 0; i < vList.size(); i++) {
            vw = vList.getElement(i);
            if (vw.getAttribute("name").equals(vnode.name)) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (!create) return null;
            vw = new XML("view");
            vw.setAttribute("name", vnode.name);
            vw.setAttribute("description", vnode.description);
            vw.setAttribute("realTimeView", vnode.realTimeView);
            vList.add(vw);
        }
        
        // The node's sampling is written as the "interval" attribute on every call, found views
        // included. A value of zero or less leaves any existing attribute in place.
        if (vnode.sampling > 0) {
            vw.setAttribute("interval", vnode.sampling);
        }
        return vw;
    }
/**
 * getField - Get or create a field XML object.
 * @param config - the configuration tree.
 * @return - the field element.
 */
    public XML getField(XML config) {
        // Only FIELD nodes have a field element. The exception message carries the node name.
        if (type!=NodeType.FIELD) {
            throw new IllegalArgumentException(name);
        }
        // The view path is always created here, so this overload adds any missing target, product
        // and view.
        return getField(config, getView(config, true), true);
    }
/**
 * getField - Get a field XML object.
 * @param config - the configuration tree.
 * @param create - if the field can be created if not found.
 * @return the field element,
 * or null if the field is not found and not allowed to be created.
 */
    public XML getField(XML config, boolean create) {
        // A missing view returns null before any field search, so a lookup with create false never
        // edits the configuration.
        XML vw = getView(config, create);
        if (vw == null) return null;
        return getField(config, vw, create);
    }
/**
 * getField - find a field that matches ourself
 * in the configuration, creating it if not found.
 * @param config - the root of the configuration tree.
 * @param vw - the view in the configuration.
 * @return - the field.
 */
    public XML getField(XML config, XML vw) {
        return getField(config, vw, true);
    }
/**
 * getField - try to find a field that matches ourself
 * in the configuration.
 * @param config - the root of the configuration tree.
 * @param vw - the view in the configuration.
 * @param create - true if the field should be created.
 * @return - the field, or null if not found.
 */
    protected XML getField(XML config, XML vw, boolean create) {
        // The node must have no children. This overload checks isLeaf rather than the FIELD type.
        if (!isLeaf()) {
            throw new IllegalArgumentException(name);
        }
        XML fld = null;
        boolean found = false;
        for (int i = 0; i < vw.size(); i++) {
            fld = vw.getElement(i);
            // Fields are matched by name only within the given view.
            if (fld.getAttribute("name").equals(name)) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (!create) return null;
            fld = new XML("field");
            fld.setAttribute("name", name);
            fld.setAttribute("description", description);
            vw.addElement(fld);
        }
        return fld;
    }
/**
 * getRequestCount - get the number of requests for this field.
 * @param config - the root of the configuration tree.
 * @return - the count, or 0 if not found.
 */
    public int getRequestCount(XML config) {
        // Non-field nodes and absent fields report 0. With create false, the configuration is
        // never modified.
        if (type!=NodeType.FIELD) return 0;
        XML fld = getField(config, false);
        if (fld==null) return 0;
        // The request count is the number of child elements under the field element.
        return fld.size();
    }
/**
 * Compare - compare this node's service point with another one.
 * @param sp - the service point.
 * @param typ - Type to use in the comparison.
 * @return the comparison result of the values selected by the type.
 */
    public int compare(ServicePoint sp, NodeType typ) {
        switch (typ) {
        case PRODUCT:
            return servicePoint.product.compareTo(sp.product);
        case SYSTEM:
            return servicePoint.system.compareTo(sp.system);
        case TARGET:
            // Targets are ordered by context first, then server. System is not compared here.
            int ctxe = servicePoint.context.compareTo(sp.context);
            if (ctxe != 0) return ctxe;
            return servicePoint.server.compareTo(sp.server);
        case ROOT:
            // ROOT always sorts after the given service point, whatever its values.
            return 1;
        default:
            throw new IllegalArgumentException("Type = "+typ);
        }
    }
/**
 * getUserObject - interface returns a view definition.
 */
    @Override
    public ViewDefinition getUserObject() {
        // Anything stored with setUserObject must be a ViewDefinition or null, or this cast fails.
        return (ViewDefinition) userObject;
    }
}
