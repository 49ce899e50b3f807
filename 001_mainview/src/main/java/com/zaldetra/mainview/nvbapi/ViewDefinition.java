/*
 * Holds one view definition, either parsed from a view definition file or assembled through
 * setters, and writes it back out in the same tag format. The File constructor gets filtered lines
 * from getFileStrings, which gunzips .vdf files when they are compressed. It walks those lines
 * with an inBase/build state machine, copies tagged values into the public fields and keeps the
 * remaining raw lines as the definition string. write replays that text with the current
 * parameters, where, qwhere and sort spliced in before </base>, or, when there is no definition
 * text, emits a <custom> block built from the fields; getProduct resolves product keywords through
 * a lazily loaded, class-wide resource bundle.
 */
package com.zaldetra.mainview.nvbapi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**

* A view definition, read from a view definition file or built in code.

*/

public class ViewDefinition

{

    // View name for server

    protected String name = null;



    // View definition: string containing newline-separated

    // keywords and values.

    protected String definition = null;



    // Product of the view

    protected String product = null;

    // Tags recognized in view definition files, sorted for binary search

    private final static String[] TAGS =

        {

            "<applid>", "<desc>", "<name>", "<parms>","<product>",

            "<qwhere>","<sort>","<where>"

        };

    /**
     * Indexes into TAGS, so each value must equal the position binarySearch returns for its tag;
     * adding a tag means keeping TAGS sorted and renumbering these.
     */
    private final static int APPLID  = 0;

    private final static int DESC    = 1;

    private final static int NAME    = 2;

    private final static int PARMS   = 3;

    private final static int PRODUCT = 4;

    private final static int QWHERE  = 5;

    private final static int SORT    = 6;

    private final static int WHERE   = 7;



    /**
     * Shared by all instances and loaded on first use in getProduct.
     */
    private static ResourceBundle productNames = null;



    // Fields used for building view definition string

    public String descData    = null;

    /**
     * The name written on the <name> line by write; setName changes only name, so the two can
     * differ.
     */
    public String nameData    = null;

    public String productData = null;

    public String applidData  = null;

    /**
     * Filled from a <parms> line split on single spaces; writeCustom joins the entries back with
     * single spaces.
     */
    public String [] parameters = null;

    public String where         = null;

    public String qwhere        = null;

    /**
     * Set to true when parms, where or qwhere are read or set; this class never sets it back to
     * false.
     */
    public boolean isCustom     = false;



    // Variables for building view definitions

    public File source = null;   // If file from disk

    /**
     * -1 means no form has been chosen; setForm accepts only 0 to 20.
     */
    protected int form = -1;     // View form number



    public String sortField = null;

    public static final int SORTNONE       = 0;

    public static final int SORTASCENDING  = 1;

    public static final int SORTDESCENDING = 2;

    /**
     * With SORTNONE, writeCustom omits the <sort> line even if sortField is set.
     */
    public int sortType                    = SORTNONE;

    

    /**

     * Create an empty view definition.

     */

    public ViewDefinition()

    {

    }





    /**
     * Parses the way the File constructor does, but reads the file directly through a FileReader,
     * so there is no gzip handling, blank-line filtering or first-line check.
     */
    private void ViewDefinitionBackUp(File file) throws IOException

    {

        StringBuffer buffer = new StringBuffer(1000);

        source = file;

        boolean inBase = false;

        boolean build  = true;

        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

        while ((line = input.readLine()) != null)

        {

            if (inBase)

            {

                if (line.startsWith("</"))

                    inBase = false;

                int tagEnd = line.indexOf(' ');

                if (tagEnd > 2)

                {

                    String val = line.substring(tagEnd+1).trim();

                    if (val.length() > 2 && val.charAt(0) == '\'')

                        val = val.substring(1,val.length()-2);

                    int tag = Arrays.binarySearch(TAGS, line.substring(0,tagEnd));

                    switch (tag)

                    {

                    case APPLID:

                       applidData = val;

                       break;

                    case DESC:

                       descData = val;

                       break;

                    case NAME:

                       nameData = val;

                       name = nameData;

                       break;

                    case PARMS:

                       parameters = val.split(" ");

                       line = null;

                       isCustom = true;

                       break;

                    case PRODUCT:

                       productData = val;

                       if (!build)

                           product = productData;

                       break;

                    case QWHERE:

                       qwhere   = val;

                       line     = null;

                       isCustom = true;

                       break;

                    case SORT:

                       String [] parts = val.split(" ");

                       if (parts.length != 2)

                           break;

                       sortField = parts[0];

                       sortType  = parts[1].charAt(0) == 'A' ?

                           SORTASCENDING : SORTDESCENDING;

                       break;

                    case WHERE:

                       where = val;

                       line = null;

                       isCustom = true;

                       break;

                    }

                }

            }

            else if (line.startsWith("<base>"))

                inBase = true;

            else if (line.startsWith("<custom>"))

            {

                inBase = true;

                build  = false;

            }

            if (build && line != null)

            {

                buffer.append(line);

                buffer.append('\n');

            }

        }

        if (build)

            setDefinition(buffer.toString());

        input.close();

    }



    /**

     * Read a view definition file. Excessively picky - any format error

     * will likely kill the class.

     */

    public ViewDefinition(File file) throws IOException

    {

        StringBuffer buffer = new StringBuffer(1000);

        source = file;

        boolean inBase = false;

        boolean build  = true;

        // Opening the reader here makes a file that cannot be opened fail before any parsing; the
        // finally block closes it.
        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

    	String[] fileString;

        try {

			fileString = (getFileStrings(file.toString()));

			// getFileStrings returns null for a file with no kept lines or whose first kept line
			// is not a tag, and that becomes this IOException.
			if (fileString == null)

				throw new IOException("Invalid view definition file " + file);

    		for(int fieldsCounter = 0; fieldsCounter<fileString.length; fieldsCounter++)

    		{

    		line = fileString[fieldsCounter];

            // Outside a block, a line is only checked for <base>, which opens a block, or
            // <custom>, which opens one and stops buffering; inside a block, each line is tried as
            // a tag.
            if (inBase)

            {

                // The closing line is still parsed below, but a line with no space such as </base>
                // gives tagEnd -1 and sets no field.
                if (line.startsWith("</"))

                    inBase = false;

                int tagEnd = line.indexOf(' ');

                // Requires at least three characters before the first space; shorter tag parts and
                // lines without a space set nothing.
                if (tagEnd > 2)

                {

                    String val = line.substring(tagEnd+1).trim();

                    // When the value starts with a quote, its first and last characters are
                    // dropped, e.g. 'My view' becomes My view; a two-character value such as '' is
                    // kept as is.
                    if (val.length() > 2 && val.charAt(0) == '\'')

                        val = val.substring(1,val.length()-1);

                    // binarySearch returns a negative number for an unknown tag, which matches no
                    // case, so such a line is buffered but sets no field.
                    int tag = Arrays.binarySearch(TAGS, line.substring(0,tagEnd));

                    switch (tag)

                    {

                    case APPLID:

                        applidData = val;

                        break;

                    case DESC:

                        descData = val;

                        break;

                    case NAME:

                        nameData = val;

                        name = nameData;

                        break;

                    case PARMS:

                        parameters = val.split(" ");

                        // Nulling the line keeps <parms>, <qwhere> and <where> lines out of the
                        // buffered definition; write re-adds them from the fields before </base>,
                        // so changes made through the setters are saved.
                        line = null;

                        isCustom = true;

                        break;

                    case PRODUCT:

                        productData = val;

                        // Only a product that appears after <custom> is taken as the resolved
                        // product; inside <base>, it is left for getProduct to translate through
                        // the bundle.
                        if (!build)

                            product = productData;

                        break;

                    case QWHERE:

                        qwhere   = val;

                        line     = null;

                        isCustom = true;

                        break;

                    case SORT:

                        // Exactly two space-separated words are needed: NAME A sorts NAME
                        // ascending and NAME D descending. Any other word count leaves the sort
                        // unchanged, and any second word not starting with A means descending.
                        String [] parts = val.split(" ");

                        if (parts.length != 2)

                            break;

                        sortField = parts[0];

                        sortType  = parts[1].charAt(0) == 'A' ?

                                            SORTASCENDING : SORTDESCENDING;

                        break;

                    case WHERE:

                        where = val;

                        line = null;

                        isCustom = true;

                        break;

                    }

                }

            }

            else if (line.startsWith("<base>"))

                inBase = true;

            else if (line.startsWith("<custom>"))

            {

                // After <custom>, nothing more is buffered and any text already buffered is
                // discarded, because the definition is not set; write then emits a <custom> block
                // from the fields.
                inBase = true;

                build  = false;

            }

            if (build && line != null)

            {

                buffer.append(line);

                buffer.append('\n');

            }

        }

        if (build)

            setDefinition(buffer.toString());

        } catch (IOException e) {

			throw e;

		} finally {

			input.close();

		}

    }



    /**
     * Returns the file's kept lines, or null when none are kept or the first one is not a tag. A
     * file ending in .vdf is first tried as gzip and read as plain text if it is not compressed.
     */
    private String [] getFileStrings(String fileName) throws IOException

    {

        DataInputStream stdin = null;

        FileInputStream fis = null;

        String [] strings = null;

        String s = null;

        boolean isGzip = false;

        int idx = 0;



        // The dot must come after the first character, and the extension match ignores case, so
        // data.VDF is tried as gzip.
        if ((idx = fileName.lastIndexOf('.')) > 0 && fileName.substring(idx+1).equalsIgnoreCase("vdf"))

        {

            isGzip = true;

            try /* to find and read gzip file */

            {

                fis = new FileInputStream(fileName);



                GZIPInputStream gzipis = new GZIPInputStream(new BufferedInputStream(fis));



                ByteArrayOutputStream baos = new ByteArrayOutputStream();



                // The whole decompressed file is buffered in memory in 1024-byte reads, so line
                // reading below works on the in-memory copy.
                byte[] buf = new byte[1024]; int len = 0;

                while ((len = gzipis.read(buf)) > 0)

              	baos.write(buf, 0, len);

                gzipis.close();



           	     byte[] buffer = baos.toByteArray();



                stdin  = new DataInputStream(new ByteArrayInputStream(buffer));

            }

            catch (EOFException e)

            {

                System.out.println("EOF on data file: " + e.getMessage());

                throw e;

            }

            catch (IOException e)

            {

                // The message decides the outcome. An uncompressed file makes GZIPInputStream fail
                // with Not in GZIP format, where GZIP sits after position 0 and Not in is present,
                // so only that case reaches the plain-text fallback; every other failure is
                // printed and rethrown.
                if (e.getMessage() == null)

                {

                    System.out.println("Corrupt data file");

                    throw e;

                }

                else if (e.getMessage().indexOf("GZIP") <= 0)

                {

                    System.out.println("File not found: " + e.getMessage());

                    throw e;

                }

                else if (e.getMessage().indexOf("Not in ") < 0)

                {

                    System.out.println("Bad data file : " + e.getMessage());

                    throw e;

                }

                else

                {

                    System.out.println("Data file: " + e.getMessage());

                    // Closing and nulling fis makes the next block reopen the same file as plain
                    // text.
                    fis.close();

                    fis    = null;

                    isGzip = false;

                }

            }

        }



        // Reached for non-vdf names and for the uncompressed fallback; after a successful gunzip
        // fis is still set, so this block is skipped.
        if (fis == null)

        {

            try

            {

                fis = new FileInputStream(fileName);

                stdin  = new DataInputStream(new BufferedInputStream(fis));

            }

            catch (IOException e)

            {

                System.out.println("File not found: " + e.getMessage());

                throw e;

            }

        }



        if (stdin != null)

        {



            Vector<String> vRows = new Vector<String>(50,50);

            int rows = 0;    	



            try

            {

                // DataInputStream.readLine maps each byte to one char without a charset. Empty
                // lines and lines starting with a control character such as a tab are dropped, but
                // lines with leading spaces are kept.
                while ((s = stdin.readLine()) != null)
                {
                	if (s.length() > 0 && s.charAt(0) >= ' ')
                	{
                		vRows.addElement(s);

                		rows++;            		

                	}

                }
            	 
                stdin.close();

            }

            catch (IOException e)

            {

                System.out.println("IO Error: " + e.getMessage());

                throw e;

            }

            if (rows > 0)

            {

                strings = new String[rows];

                Enumeration<String> e = vRows.elements();

                for (int i = 0; i < rows; i++)

                    strings[i] = e.nextElement();

                // The first kept line must have at least six characters and start with <; for
                // example, <base> just passes, while <a> fails and the method returns null.
                if (strings[0].length() < 6 ||

                        strings[0].charAt(0) != '<')

                {

                    System.out.println("Invalid view definition file");

                    strings = null;

                }

            }

        }

        return strings;

    }



    /**

     * Create a view by assigning a default name and leaving

     * the definition to be built.

     */

    public ViewDefinition(String name)

    {

        // Sets both fields, so the <name> line written by write matches getName until setName is
        // called.
        this.name = name;

        nameData = name;

    }





    /**

     * Get the name of this view. For files, it is the name

     * given by a <name> tag.

     */

    public String getName()

    {

        return name;

    }



    /**

     * Change the name of the view



     * @param aName new name

     */

    public void setName(String aName)

    {

        name = aName;


    }





    /**

     * The view definition as a String whose contents

     * are uninterpreted lines from the view definition file.

     */

    public String getDefinition()

    {

        return definition;

    }





    /**

     * Set the view definition

     */

    public void setDefinition(String aDefinition)

    {

        definition = aDefinition;

    }



    /**
     * Writes the view in the format the File constructor reads, so a file read and written again
     * keeps its tags.
     */
    public void write(BufferedWriter out) throws IOException

    {

        // Without definition text, nameData and descData must be non-null, because
        // Writer.write(String) dereferences its argument; getProduct may also throw or return null
        // here.
        if (definition == null)

        {

            out.write("<custom>");

            out.newLine();

            out.write("<name> ");

            out.write(nameData);

            out.newLine();

            writeQuoted(out,"<desc>",descData);

            out.write("<product> ");

            out.write(getProduct());

            out.newLine();

            writeCustom(out);

            out.write("</custom>");

            out.newLine();

        }

        else

        {

            BufferedReader input = new BufferedReader(new StringReader(definition));

            String line = null;

            while ((line = input.readLine()) != null)

            {

                // Custom lines go just before </base>, inside the block where the reader parses
                // them; a definition without a </base> line is written without them.
                if (line.startsWith("</base>"))

                {

                    writeCustom(out);

                }

                out.write(line);

                out.newLine();

            }

        }

    }

    /**
     * Quotes the value to match the reader's stripping, e.g. tag <desc> and data My view give
     * <desc> 'My view'.
     */
    private void writeQuoted(BufferedWriter out, String tag, String data) throws IOException

    {

            out.write(tag);

            out.write(" '");

            out.write(data);

            out.write('\'');

            out.newLine();



    }

    private void writeCustom(BufferedWriter out) throws IOException

    {

        if (parameters != null)

        {

            out.write("<parms>");

            // Each parameter gets one leading space, so {a, b} becomes <parms> a b, which the
            // reader splits back into the same two entries.
            for (int i = 0; i < parameters.length; i++)

            {

                out.write(' ');

                out.write(parameters[i]);

            }

            out.newLine();

        }

        if (qwhere != null)

            writeQuoted(out,"<qwhere>",qwhere);

        if (where != null)

            writeQuoted(out,"<where>",where);

        if (sortField != null && sortType != SORTNONE)

        {

            out.write("<sort> ");

            out.write(sortField);

            out.write(' ');

            // Any sortType other than SORTASCENDING is written as D, which the reader maps to
            // SORTDESCENDING.
            out.write(sortType == SORTASCENDING ? 'A' : 'D');

            out.newLine();

        }

    }





    /**

     * Get the product of this view. A product already set is returned;

     * otherwise the applid, then the product keyword, is looked up

     * in the products resource bundle.

     *

     * @return product, or null if there is no product keyword

     * @throws IllegalArgumentException if the product cannot be resolved

     */

    public String getProduct()

    {

        // A product that was set, read after <custom>, or found by an earlier call is returned
        // without a lookup.
        if (product != null)

            return product;

        // Initialize product name translator

        if (productNames == null)

            productNames =

              ResourceBundle.getBundle("com.zaldetra.mainview.nvbapi.products");

        // applidData is tried before productData; a missing key is swallowed so the next key can
        // be tried.
        if (applidData != null)

        {

            try

            {

                // A value found here is stored in product, so later calls return it at once.
                product = productNames.getString(applidData);

            }

            catch (MissingResourceException e)

            {

            }

            if (product != null)

                return product;

        }

        // With no product keyword the result is null, even when applidData was set but not found.
        if (productData == null)

            return null;

        try

        {

            product = productNames.getString(productData);

        }

        catch (MissingResourceException e)

        {

        }

        if (product != null)

            return product;

        // Reached only when productData is set and neither it nor applidData is a key in the
        // bundle.
        throw new IllegalArgumentException("Unknown product "+

                    productData + ',' + applidData +

                    " in view " + name);

    }

	public void setProduct(String prod)

	{

		product = prod;

	}







    /**

     * @return The parameters of the view, or null if none.

     */

    public String [] getParameters()

    {

        return parameters;

    }



    /**

     * Set a single parameter for the view. The view is treated

     * as custom afterwards.

     *

     * @param aParameter the parameter

     */

    public void setParameter(String aParameter)

    {

        // Replaces any earlier list with a one-element array.
        parameters = new String [] {aParameter};

        isCustom = true;

    }

    /**

     * Replace the parameter list. The view is treated

     * as custom afterwards.

     *

     * @param aParameters the new parameters

     */

    public void setParameters(String [] aParameters)

    {

        parameters = aParameters;

        isCustom = true;

    }



    /**

     * @return the sort field, or null if none

     */

    public String getSortField() {

        return sortField;

    }



    /**

     * Do an ascending sort of the view by one field

     * @param sortField - the sortField to set

     */

    public void setSort(String sortField) {

        this.sortField = sortField;

        this.sortType  = SORTASCENDING;

    }



    /**

     * Sort the view by one field

     * @param sortField - the sortField to set

     */

    public void setSort(String sortField, int direction) {

        this.sortField = sortField;

        // direction is not checked; writeCustom writes D for any value other than SORTASCENDING,
        // and omits the line for SORTNONE.
        this.sortType  = direction;

    }



    public int getSortType() {

        return sortType;

    }



    public int getForm() {

        return form;

    }



    public void setForm(int form)

    {

        // Accepts 0 to 20 inclusive; 21 or -1 throws and leaves form unchanged.
        if (form >= 0 && form <= 20)

        this.form = form;

        else

            throw new IllegalArgumentException("Form number " +

                           form + " out of range");

    }



    /**

     * Return a where clause installed by the user,if any.

     * @return where clause, or null if none

     */

    public String getWhere()

    {

        return where;

    }



    /**

     * Sets a where clause with which to filter the entries

     * in the view.

     *

     * @param aWhere a String with the where clause, or null if none.

     */

    public void setWhere(String aWhere)

    {

        where    = aWhere;

        // Marks the view custom even when aWhere is null; a null where is simply omitted by
        // writeCustom.
        isCustom = true;

    }

    public String getQwhere()

    {

        return qwhere;

    }

    /**

     * Sets a qwhere clause with which to filter the entries

     * in the view.

     *

     * @param aQwhere a String with the qwhere clause, or null if none.

     */

    public void setQwhere(String aQwhere)

    {

        qwhere   = aQwhere;

        // As with setWhere, a null qwhere still marks the view custom and is left out when
        // writing.
        isCustom = true;

    }



}
