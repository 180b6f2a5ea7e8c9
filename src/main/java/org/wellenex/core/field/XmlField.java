/*
 * Holds named text values kept beside an entity row in one XML file, and moves them between that
 * file and a map. Both static methods require a single-column primary key and place the file at
 * dataPath/entity/<last character of id>/<id>/JDiy.xml, so id "1057" maps to
 * entity/7/1057/JDiy.xml. xmlLoad parses the file into fields keyed by lowercase element name.
 * toPersist rebuilds the whole file from a map, writing each non-empty value as CDATA under a
 * jdiy-xml root.
 */
package org.wellenex.core.field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultCDATA;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyFieldException;
import org.wellenex.core.ex.JDiyIOException;
import org.wellenex.core.res.Locale;
import org.wellenex.util.Fs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>XMLField is a field object of entity additional XML data.</p>
 * <p>XMLField 为实体附加 XML 数据的字段对象</p>
 */
public class XmlField extends Field {

    /**
     * XmlField 构造方法
     * @param name 附加数据名称
     * @param value 数据内容
     */
    public XmlField(String name, String value){
        this.name = name;
    	this.value = value;
    }
    
    /**
     * <p>Setting the field content of XML.</p>
     * <p>设置XML 字段内容</p>
     * @param value 字段内容
     */
    public void setValue(String value){
        this.value = value;
    }
    
    @Override
    public String toString(){
        return this.value;
    }
    
    /**
     * Returns an empty map, without error, when dataPath is null, the row has no primary key, the
     * first key value is empty, or the file does not exist.
     */
    public static Map<String, XmlField> xmlLoad(Rs rs, String dataPath){
        Map<String, XmlField> map = new HashMap<String, XmlField>();
        if (dataPath==null) return map;
        String[] PK; if ( (PK=rs.getPK()) == null ) return map;
        String  id;  if ( "".equals(id=rs.get(PK[0])) ) return map;
        // This check runs after the empty-id check, so a composite key with an empty first value
        // still yields an empty map.
        if ( PK.length > 1 ) {
            throw new JDiyFieldException(Locale.DBG.getString("EE0027"));
        }
        String path = dataPath +File.separator+ "entity" +File.separator+
                id.substring(id.length()-1) +File.separator+ id;
        try{
            File f = new File( path+File.separator+"JDiy.xml" );
            if ( f.exists() ) {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                // 禁止 DOCTYPE 声明，防止外部实体注入
                df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            	DocumentBuilder builder = df.newDocumentBuilder();
                Document doc;
            	try ( InputStream is = new FileInputStream( f ) ) {
                    doc = builder.parse(is);
                }
                // Reads the children of the first jdiy-xml element anywhere in the document; if
                // there is none, the resulting exception is caught below and reported as EE0028.
                NodeList ls = doc.getElementsByTagName("jdiy-xml").item(0).getChildNodes();
                for (int i=0; i<ls.getLength(); i++){
                    Node nd = ls.item(i);
                    // Type 1 is an element node, so text, comments and other node kinds are
                    // skipped. Keys are lowercased but the field keeps the original name, so of
                    // two elements differing only by case the later one stays in the map.
                    if ( nd.getNodeType() == 1 ) {
                        String nm = nd.getNodeName();
                        String nml = nm.toLowerCase();
                        map.put(nml, new XmlField(nm, nd.getTextContent()));
                    }
                }
            }
        }catch(Exception e){
            throw new JDiyFieldException(Locale.DBG.getString("EE0028"), e.toString());
        }
        return map;
    }
    
    public static void toPersist( Rs d, String dataPath, Map<String, XmlField> map ) {
        // Unlike xmlLoad, a missing key or an empty key value is an error here, because the file
        // path is built from the id.
        String[] PK; if ( (PK=d.getPK()) == null || "".equals(d.get(PK[0])) ) {
        	throw new JDiyFieldException(Locale.DBG.getString("EE0025"));
        }
        if ( PK.length > 1 ) {
            throw new JDiyFieldException(Locale.DBG.getString("EE0027"));
        }
    	org.dom4j.Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("jdiy-xml");
        boolean noXmlData = true;
        for ( String n : map.keySet() ) {
    		XmlField fx = map.get(n);
    		String xValue = fx.toString();
    		// Null or empty values get no element; if every value is skipped, the file is deleted
    		// below.
    		if ( xValue == null || "".equals(xValue) ) continue;
    		Element conTblOpr = root.addElement( fx.getName() );
    			// Turns "&amp;lt;b&amp;gt;" into "&lt;b&gt;". The result goes into CDATA, so it is
    			// written without further escaping.
    			DefaultCDATA conTblOprCdata = new DefaultCDATA(
    					xValue.replaceAll( "&amp;lt;", "&lt;" )
    					  .replaceAll( "&amp;gt;", "&gt;" )
                      );
    			conTblOpr.add( conTblOprCdata );
			noXmlData = false;
    	}
        String  path = dataPath +File.separator+ "entity" +File.separator+
        		d.get(PK[0]).substring(d.get(PK[0]).length()-1) +File.separator+ d.get(PK[0]),
        		idPath = path+File.separator;
        path = idPath +"JDiy.xml";
        // Deleting the file instead of writing an empty root means a later xmlLoad finds no file
        // and returns an empty map.
        if ( noXmlData ) Fs.delAll( path );
        else {
        	(new File(idPath)).mkdirs();
        	OutputFormat format = OutputFormat.createPrettyPrint();
        	format.setEncoding("utf-8");
			XMLWriter writer;
			try (FileOutputStream out = new FileOutputStream(path)) {
				writer = new XMLWriter(
					out,format);
            	writer.write( doc );
            	// Closing the writer flushes the pretty-printed UTF-8 output; the stream itself is
            	// also closed by the try block.
            	writer.close();
	            log.info( Locale.DBG.getString("II0013"), path );
			} catch (IOException ioe) {
	            throw new JDiyIOException(ioe, Locale.DBG.getString("EE0048"),
	            		ioe.getMessage());
			}
        }
    }

    private String value;
    static final Logger log = LoggerFactory.getLogger( XmlField.class );
}
