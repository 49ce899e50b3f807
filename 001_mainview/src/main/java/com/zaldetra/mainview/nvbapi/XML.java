/*
 * Represents an XML document as a tree in which each node is a Vector of its child nodes and also
 * carries a tag, string attributes, a text value, a parent link, processing instructions and a
 * document type. A tree is built either by hand through the add and set methods or from a Reader;
 * the Reader constructor runs one shared SAX parser under a class-wide lock, with a ParseHandler
 * that grows the tree from start and end events. add, remove, removeElement and setElementAt keep
 * the parent link, and add rejects a node that already has a parent. Output comes from FormatWork,
 * which holds each element as a self-closing tag and splices attributes, text and child markup in
 * at two moving insertion points. format then puts processing instructions and the header in
 * front, depending on the indent mode.
 */
package com.zaldetra.mainview.nvbapi;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class  
XML extends Vector<XML> {
   private static final long 				serialVersionUID = 1L;
   /**
    * Element name; the Reader constructor leaves it null until the parser's first start tag sets
    * it.
    */
   private String 							tag;
   /**
    * Properties keeps no order, so attributes are written in whatever order its enumeration
    * yields.
    */
   private Properties 						attributes = new Properties();
   /**
    * Null for a root; add refuses a node whose parent is set, and the remove methods clear it.
    */
   private XML 							parent     = null;
   /**
    * Text content, never null; the parser appends to it in chunks, and formatting writes it before
    * any child elements.
    */
   private String 							value      = new String();
   /**
    * Written before this node's markup only when this node is the one being formatted;
    * instructions held by nested children are not printed.
    */
   private Vector<XML> 		processingInstructions = new Vector<XML>(2);
   /**
    * Guards both the lazy creation of the shared parser and every parse, so parses from several
    * threads run one document at a time.
    */
   private static Object 					xmlSync    = new Object();
   /**
    * Inserted verbatim between the header and the processing instructions when formatting with an
    * indent of zero or more.
    */
   private String 							docType    = null;

   /**
    * Created on the first parse and reused; it stays null if creation fails, so the next parse
    * tries again.
    */
   private static SAXParser 				parser     = null;
   
   /**
    * Prepended by format only when the indent is zero or more.
    */
   public		static final String 	HEADER 			= "<\u003F\u0078ml version=\"1.0\" \u003F\u003E\n";
   /**
    * Indent mode that writes everything on one line: processing instructions are kept, but the
    * header, docType and newlines are not.
    */
   public 		static final int 		NOINDENT 		= -1;
   /**
    * Like NOINDENT, but processing instructions are also left out; children inherit the same mode.
    */
   public 		static final int 		NOPI 			= -2;
   /**
    * Internal indent value that makes FormatWork write a <?target ...?> tag instead of an element.
    */
   private 		static final int 		PROCESSINGINSTRUCTION = -3;

   /************************************************************/
   /*  Set the document type written after the header          */
   /************************************************************/
   public void
   setDocType(String docType) {
      this.docType = docType;
   }
	
  /************************************************************/
  /*   Constructor                                            */
  /************************************************************/
   public 
   XML
   (final String tag) {
      super(10);
      this.tag = tag;
   }

   /************************************************************/
   /*  Clones an object                                        */
   /************************************************************/
   public 
   XML
   clone() {
      // Builds a deep copy with no parent; the attribute table, value, docType, processing
      // instructions and every child are copied, and addElement links each cloned child to the new
      // node.
      final XML clone = new XML(getTag());
      clone.attributes = (Properties) this.attributes.clone();
      clone.value = new String(this.value);
      clone.docType = this.docType;
      for (XML pi : this.processingInstructions) clone.addProcessingInstruction(pi.clone());
      for (int i = 0; i < size(); i++) {
         XML ele = this.elementAt(i);
         clone.addElement(ele.clone());
      }
      return clone;
   }

   /************************************************************/
   /*  Compare self to someone else                            */
   /************************************************************/
   public boolean
   equals(final XML other) {
		// Structural equality that ignores child order, processing instructions, docType and
		// parent.
		if (this == other)                                     return true;
      if (!this.tag.equals(other.tag))                       return false;
      if (this.value.length() != other.value.length())       return false;
      if (this.value.length() > 0 && !this.value.toString().equals(other.value.toString())) return false;

      // Equal sizes, plus every own key mapping to the same value in other, mean both tables hold
      // the same pairs.
      if (this.attributes.size() != other.attributes.size()) return false;
      Enumeration<Object> keys = this.attributes.keys();
      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         String ownAttr = this.attributes.getProperty(key);
         String otherAttr = other.getAttribute(key);
         if (otherAttr == null) return false;
         if (!ownAttr.equals(otherAttr)) return false;
      }

      if (this.size() != other.size()) return false;
      if (this.size() == 0) return true;

      // Matching works on a copy of other's children; each own child removes the first equal child
      // it finds, so duplicates pair up one to one. For example, [b, b] against [b, c] leaves c
      // unmatched and gives false, while [b, c] against [c, b] empties the copy and gives true.
      Vector<XML> otherElements = new Vector<XML>(other);
      for (int i = 0; i < this.size(); i++) {
         final XML ele = this.getElement(i);
         final Iterator<XML> otherIterator = otherElements.iterator();
         while (otherIterator.hasNext()) {
            final XML otherElement = otherIterator.next();
            if (ele.equals(otherElement)) {
               otherIterator.remove();
               break;
            }
         }
      }

      // The sizes are equal, so any leftover means some own child found no partner.
      if (otherElements.size() > 0) return false;
      return true;
   }

   /************************************************************/
   /*  Compare self to someone else.                           */
   /************************************************************/
   public boolean
   equals(final Object other) {
	   // null and non-XML arguments are unequal; XML arguments get the structural comparison.
	   if (!(other instanceof XML))                                                return false;
	   return this.equals((XML) other);
   }

   /************************************************************/
   /*  Hash code that ignores the order of the elements        */
   /************************************************************/
   public synchronized int
   hashCode() {
      // Sums the hashes of the tag, value, attribute table and children; addition ignores order,
      // which matches equals ignoring child order.
      int h = tag.hashCode() + value.hashCode() + attributes.hashCode();
      for (XML ele : this) h += ele.hashCode();
      return h;
   }

   /************************************************************/
   /*  Get the tag of the current object                       */
   /************************************************************/
   public String           getTag() {
      return this.tag;
   }

   /************************************************************/
   /*  Get the number of attributes of the current object      */
   /************************************************************/
   public int              getAttributeCount() {
      return this.attributes.size();
   }
   
   /************************************************************/
   /*  Get a list of attribute names                           */
   /************************************************************/
   public Enumeration<Object>    getAttributeList() {
      return this.attributes.keys();
   }

   /************************************************************/
   /*  Get an attribute                                        */
   /************************************************************/
   public String           getAttribute(final String name) {
      return this.attributes.getProperty(name);
   }
   
   public int
   getIntAttribute(final String name) {
      // Gives 0 when the attribute is absent; a present value that is not numeric makes
      // Integer.parseInt throw NumberFormatException.
      final String attr = this.attributes.getProperty(name);
      if (attr == null) return 0;
      return Integer.parseInt(attr);
   }
   
   /************************************************************/
   /*  Set an attribute                                        */
   /************************************************************/
   public void           setAttribute(final String name, final String value) {
      // A null value removes the attribute, because a Properties table cannot store null values.
      if (value == null) this.attributes.remove(name);
      else               this.attributes.setProperty(name,value);
   }
   
   /************************************************************/
   /*  Set an attribute                                        */
   /************************************************************/
   public void           setAttribute(final String name, final int value) {
      this.attributes.setProperty(name,Integer.toString(value));
   }

   /************************************************************/
   /*  Constructor                                             */
   /*      (From a reader)                                     */
   /************************************************************/
   public                 
   XML
   (final Reader source) throws IOException {
	   super(10);
	   // The whole parse holds the class-wide lock, so concurrent constructions wait for each
	   // other while the single SAXParser is reused.
	   synchronized (xmlSync) {
         if (parser == null) {
            try {
               SAXParserFactory factory = SAXParserFactory.newInstance();
               // Do not resolve external entities or DTDs
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               parser = factory.newSAXParser();
            } catch (ParserConfigurationException e) {
               // Configuration failures, including a parser that rejects one of the features
               // above, surface as IOException carrying only the message.
               throw new IOException(e.getMessage());
            } catch (SAXException e) {
               throw new IOException(e.getMessage());
            }
         }
         synchronized (parser) {
            try {
               // ParseHandler fills this object in place: the document element's tag and
               // attributes go onto this node, and nested elements become its children.
               parser.parse(new InputSource(source),new ParseHandler(this));
            } catch (SAXException e) {
               // SAX errors such as malformed input are rethrown as IOException with the message
               // only; this node may already hold part of the tree.
               throw new IOException(e.getMessage());
            }
         }
	   }
   }

   /************************************************************/
   /*   Add an element to an object                            */
   /************************************************************/
   public void
   addElement(final XML element) {
	   // Routes Vector.addElement through add so the parent link is set and checked.
	   add(element);
   }
   
   /************************************************************/
   /*   Add an element to the object                           */
   /************************************************************/
   public 
   synchronized boolean
   add(final XML subElement) {
      // Only a node without a parent can be added; detach it with remove or removeElement first,
      // or add a clone.
      if (subElement.parent != null)
         throw new IllegalArgumentException("Attempt to add element to a second parent.");
      subElement.parent = this;
      return super.add(subElement);  
   }

   /************************************************************/
   /*   Remove an element from an object                       */
   /*                                                          */
   /*   Must be an XML object that is a child under the called */
   /*   object.                                                */
   /************************************************************/
   public boolean
   removeElement(final Object element) {
      // Only XML children can be removed; any other type raises IllegalArgumentException.
      if (!(element instanceof XML))
         throw new IllegalArgumentException("Cannot remove "+
            element.getClass().getName()+" from XML");
       // Children are compared by identity, not by equals, so a distinct node that is structurally
       // equal is not removed and false is returned.
       for (int i = 0; i < this.size(); i++) {
          if (this.elementAt(i) == element) {
             ((XML) element).parent = null;
             this.remove(i);
             return true;
          }
       }
       return false;
   }
   public synchronized XML         
   remove(int index) {
      // Clearing the parent lets the removed node be added under another parent.
      XML old = super.remove(index);
      old.parent = null;
      return old;
   }
   
   /************************************************************/
   /*   Add an element to an object                            */
   /************************************************************/
   public void
   addElement(final String tagName, final String parm) {
      // Creates a leaf child holding the text parm; addElement("name","x") is formatted as
      // <name>x</name>.
      final XML child = new XML(tagName);
      child.setValue(parm);
      this.addElement(child);
   }

   /************************************************************/
   /*   Get an element                                         */
   /************************************************************/
   public XML               getElement(final int n) {
      return this.get(n);
   }
   
   public synchronized void setElementAt(XML obj, int index) {
       // An index out of range throws here, before any parent link changes; the replaced child is
       // detached and obj is linked to this node.
       elementAt(index).parent = null;
       obj.parent = this;
       super.setElementAt(obj,index);
   }
   
   /************************************************************/
   /*   Find the first element                                 */
   /************************************************************/
	public XML        findElement(String tag) {
	   // Searches direct children only, not deeper descendants.
	   return findElement(tag,0);
	}

   /************************************************************/
   /*   Find the nth element                                   */
   /*  (returns null if no element with that tag name found)   */
   /************************************************************/
	public XML        findElement(String tag, int which) {
	   // which counts from zero among children with a matching tag. For children [a, b, a],
	   // findElement("a", 1) gives the third child and findElement("a", 2) gives null.
	   int c = 0;
	   for (int i=0; i<this.size(); i++) {
		  XML xml = elementAt(i);
	      if (xml.tag.equals(tag)) {
	         if (c == which) return xml;
	         else c++;
		  }
	   }
	   return null;
	}

   /************************************************************/
   /*   Find all of the elements with a given tag name         */
   /************************************************************/
	public Enumeration<XML>     findElements(String tag) {
	   // The enumeration reads this node's children live, so adding or removing children while
	   // enumerating changes what it returns.
	   return new Enum(tag);
	}

  /**
   * Walks the direct children in order and returns those whose tag equals target.
   */
  private class Enum implements Enumeration<XML> {
     private String target;
     /**
      * Index of the next child to examine; it only moves forward.
      */
     private int next = 0;


     public Enum(String tag) {
        this.target = tag;
     }

     public XML
     nextElement() {
        // Skips children that do not match and leaves next just past the one returned.
        while (this.next < size()) {
           XML ele = get(next);
           if (ele.tag.equals(target)) {
              this.next += 1;
              return ele;
           }
           this.next += 1;
        }
        throw new NoSuchElementException("No more " + this.target + " elements in this " + tag);
     }

     public boolean
     hasMoreElements() {
        // Moves next past children that do not match, so a following nextElement starts at the
        // match; repeated calls do not pass a match.
        while (this.next < size()) {
           if (get(next).tag.equals(target)) return true;
           this.next += 1;
        }
        return false;
     }
  }

   /************************************************************/
   /*   Get the XML parent of the current object               */
   /************************************************************/
   public XML                  getParent() { return this.parent;     }

   /************************************************************/
   /*   Get the number of elements                             */
   /************************************************************/
	public int                getSize()   { return this.size();      }

   /************************************************************/
   /* Get list of processing instructions                      */
   /************************************************************/
	public Vector<XML> getProcessingInstructions() {
	   // Returns the live list, so changes made through it affect the output.
	   return this.processingInstructions;
	}
	
	public void addProcessingInstruction
	(XML pi) {
	   // No parent link is set here; processing instructions are stored apart from the children.
	   this.processingInstructions.add(pi);
	}

   /************************************************************/
   /*   Get the data value of an object                        */
   /************************************************************/
   public String               getValue()  { return value.toString();}

   /************************************************************/
   /*   Put the value for an object                            */
   /************************************************************/
   public void                 setValue(String data) {
      // Replaces any earlier text; the formatter wraps it in CDATA if it contains < or &.
      this.value = new String(data);
   }

   /************************************************************/
   /*   Append a value for an object                           */
   /************************************************************/
   private void                 appendValue(String data) {
      // Used by the parser, which may deliver one text run in several characters calls.
      this.value += data;
   }

   /************************************************************/
   /*   Gets the top of this xml tree in a string              */
   /************************************************************/
   public String               dump() {
      // Follows parent links up to the root and formats that with indent zero, so the output holds
      // the root's header, docType and instructions whichever node it starts from.
      XML current = this;
      while (current.parent != null) current = current.parent;
      return current.toString();
   }

   /************************************************************/
   /*   Class used to assist in formatting XML                 */
   /************************************************************/
   private class FormatWork
   {
      /**
       * Holds one element's markup, at first self-closing like <a/>, and splices attributes, text
       * and child markup into it at two insertion points.
       */
      StringBuffer buffer = new StringBuffer(100);
	  String       tag    = null;
      /**
       * Position just after the last attribute, in front of the closing /> or ?>.
       */
      int          nextAttr = 0;
      /**
       * Zero while the element is still self-closing; afterwards the position in front of the
       * closing </tag>.
       */
      int          nextValue = 0;
      int          indent = XML.NOINDENT;
   
   
      FormatWork(String tag, int indent) {
         this.tag = tag;
         this.indent = indent;
         // Any indent of zero or more starts the tag on a new line, including the outermost
         // element at indent zero.
         if (indent > XML.NOINDENT) this.buffer.append('\n');
         if (indent > 0)      this.buffer.append(" ".repeat(indent));
         this.buffer.append('<');
         if (indent == PROCESSINGINSTRUCTION) this.buffer.append('?');
         this.buffer.append(tag);
         // For tag a the buffer is now <a, so nextAttr is 2, and /> follows it.
         this.nextAttr = this.buffer.length();
         if (indent == PROCESSINGINSTRUCTION)
            this.buffer.append("?>");
         else 
            this.buffer.append("/>");
      }
   
      void addAttr(String name, String value) {
         // Each piece is inserted at nextAttr, which then moves past it. Starting from <a/> with
         // nextAttr 2, addAttr("k","v") gives <a k="v"/> with nextAttr 8; the value is inserted as
         // given.
         this.buffer.insert(this.nextAttr,' ');
         this.nextAttr += 1;
         this.buffer.insert(this.nextAttr,name);
         this.nextAttr += name.length();
         this.buffer.insert(this.nextAttr,"=\"");
         this.nextAttr += 2;
         this.buffer.insert(this.nextAttr,value);
         this.nextAttr += value.length();
         this.buffer.insert(this.nextAttr,'"');
         this.nextAttr += 1;
      }
   
      void addValue(String value) {
         this.adjustEnd();
         // Text containing < or & goes into a CDATA section; any other text is inserted as it is.
         int i = value.indexOf('<');
         if (i<0) i = value.indexOf('&');
         if (i >=0) {
            // Any ]]> in the text is split across two CDATA sections so it cannot end the section
            // early: a]]>b becomes a]]]]><![CDATA[>b inside the wrapper.
            value = value.replace("]]>", "]]]]><![CDATA[>");
            this.buffer.insert(this.nextValue,"<![CDATA[");
            this.nextValue += "<![CDATA[".length();
         }
         // For <a/> with value x the result is <a>x</a>, and nextValue is left in front of </a>.
         this.buffer.insert(this.nextValue,value);
         this.nextValue += value.length();
         if (i>=0) {
            this.buffer.insert(this.nextValue,"]]>");
            this.nextValue += "]]>".length();
         }
      }
   
      void addElement(String value) {
         // Only the first content put into the element places a newline and this element's indent
         // before the closing tag; later children, or children after text, skip it.
         int in = this.indent;
         if (this.nextValue > 0) in = XML.NOINDENT;
         this.adjustEnd();
         if (in >= 0) {
            // Both inserts are at nextValue, so the newline ends up ahead of the spaces.
            this.buffer.insert(this.nextValue," ".repeat(in));
            this.buffer.insert(this.nextValue,'\n');
         }
         // The child goes in ahead of that newline and already starts with its own newline and
         // deeper indent. With parent indent 0 and children b and c, the result is <a>, newline,
         // two spaces, <b/>, newline, two spaces, <c/>, newline, </a>.
         this.buffer.insert(this.nextValue,value);
         this.nextValue += value.length();
      }
   
      private void adjustEnd() {
         // Runs only once; after that the element is already in open and close form.
         if (this.nextValue != 0) return;
         // Turns <a/> into <a></a>: the / at nextAttr is deleted, then the tag, </ and > are
         // inserted at the same spot, which leaves nextValue at 3, between the two tags.
         this.buffer.deleteCharAt(this.nextAttr);
         this.buffer.insert(this.nextAttr,this.tag);
         this.buffer.insert(this.nextAttr,"</");
         this.nextValue = this.nextAttr + 1;
         this.buffer.insert(this.nextAttr,'>');
      }
   }
   
   /************************************************************/
   /*   Return the XML object as a formatted string            */
   /************************************************************/
   public String
   toString() {
      // Indent zero writes the header, docType, processing instructions and indented elements.
      return this.toStringBuffer(0).toString();
   }

   /************************************************************/
   /*  Format the XML in an indented string                    */
   /************************************************************/
   public String
   toString(int indent) {
      return this.toStringBuffer(indent).toString();
   }

   public StringBuffer
   toStringBuffer(int indent) {
      // The indent picks the mode: zero or more adds the header and indentation, NOINDENT writes
      // one line with processing instructions, and NOPI writes one line without them.
      return this.format(new FormatWork(this.tag,indent));
   }

   private StringBuffer
   format(FormatWork fw) {
      StringBuffer xml = formatElement(fw);
      if (fw.indent > XML.NOPI) {
         // Instructions are inserted at the front from last to first, each followed by a newline,
         // so they keep their stored order.
         for (int i=this.processingInstructions.size()-1; i>=0; i--) {
            xml.insert(0,'\n');
            XML pi = this.processingInstructions.elementAt(i);
            StringBuffer piBuffer =
               pi.formatElement(new FormatWork(pi.getTag(),PROCESSINGINSTRUCTION));
            xml.insert(0,piBuffer);
         }
      }
      if (fw.indent >= 0) {
         // The docType goes in first and the header then goes in front of it, giving header,
         // docType, instructions, element.
         if (this.docType != null) xml.insert(0,this.docType);
         xml.insert(0,XML.HEADER);
      }
      return xml;
   }
      
   private StringBuffer
   formatElement(FormatWork fw) {
      // Attributes are added before any content; inserting them later would shift text without
      // moving nextValue.
      Enumeration<String> propertyNames = (Enumeration<String>) this.attributes.propertyNames();
      while (propertyNames.hasMoreElements()) {
         String name = propertyNames.nextElement();
         fw.addAttr(name, this.attributes.getProperty(name));
      }
      int in = fw.indent;
      // Children are indented two more spaces; negative modes pass unchanged to children, so
      // NOINDENT and NOPI apply throughout.
      if (in >= 0) in += 2;
      if (this.value.length() > 0) {
         fw.addValue(this.value.toString());
      }
      for (int i=0; i<this.size(); i++) {
         XML ele = this.elementAt(i);
         // Each child goes through formatElement, not format, so a child's own processing
         // instructions and docType are not written.
         fw.addElement(ele.formatElement(new FormatWork(ele.tag,in)).toString());
      }
      return fw.buffer;
   }
     
   /**
    * SAX callbacks that build the tree into root, keeping the innermost open element in current.
    */
   private class ParseHandler
   extends DefaultHandler {
      private XML     root;
      /**
       * Null until the first start tag, then the innermost open element.
       */
      private XML     current;
   
      public ParseHandler(XML root) {
         this.root = root;
         this.current = null;
      }
   
      public void 
      processingInstruction
        (String target, String data)
         throws SAXException
      {
         // Turns data such as name="value" name='value' into attributes of a node named after the
         // target; each value is cut between the first quote character after = and the next
         // occurrence of that same character.
         XML pi = new XML(target);
         StringBuffer rest = new StringBuffer(data.trim());
         int eq;
         // The loop stops when no = remains or when = is the first character.
         while ((eq = rest.indexOf("=")) > 0) {
           String attrName = rest.substring(0,eq).trim();
           rest.delete(0,eq+1);
           // For data a="1" b='2', the first pass reads name a and value 1 and leaves b='2'; the
           // second pass reads b and 2.
           String quote = rest.toString().trim().substring(0,1);
           eq = rest.indexOf(quote);
           rest.delete(0,eq+1);
           eq = rest.indexOf(quote);
           String attrValue = rest.substring(0,eq);
           rest.delete(0,eq+1);
           pi.setAttribute(attrName,attrValue);
         }
         // Instructions attach to the root wherever they appear in the document, and are formatted
         // ahead of it.
         this.root.addProcessingInstruction(pi);
      }
   
      public void
      startElement
        (String uri, String localName, String qName, Attributes attributes)
         throws SAXException
      {
         // The document element reuses the node being constructed and gives it its tag; deeper
         // elements become children of the open element.
         if (this.current == null) {
            this.current = this.root;
            this.root.tag = qName;
         }
         else {
            XML next = new XML(qName);
            this.current.addElement(next);
            this.current = next;
         }
         for (int i=0; i<attributes.getLength(); i++) {
            // Attribute names are the qualified names as written.
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.current.setAttribute(name,value);
         }
      }
      
      public void
      endElement
        (String uri, String localName, String qName)
         throws SAXException
      {
         // Closing the document element sets current to the root's parent, which is null.
         this.current = this.current.parent;
      }
      
      public void
      characters
        (char[] ch, int start, int length)
         throws SAXException
      {
         String text = new String(ch,start,length);
         // Text is kept only until the element gets its first child; text after that is dropped.
         if (this.current.size() > 0) return;
         if (text.trim().equals("\n")) return;
         // Whitespace-only runs, such as indentation between tags, are ignored; other runs are
         // appended untrimmed.
         if (text.trim().equals(""))   return;
         this.current.appendValue(text);
      }
   }
      
   public int
   getElementCount(String tag) {
      // Counts direct children with the tag; findElement(tag, n) is non-null exactly when 0 <= n <
      // count.
      int count = 0;
   	  for (int i=0; i<this.size(); i++) {
   		XML xml = elementAt(i);
   	    if (xml.tag.equals(tag)) count++;
   	  }
   	  return count;
   	}
}
