/*
 * Compiles a JasperReports template, fills it from a JDBC database and writes the result as a PDF,
 * XLS or HTML file chosen by the output file's extension. main reads three arguments, loads the
 * JDBC url, driver, username and password from conection.xml in the working directory through
 * XPath, and builds the report parameter map. It then opens the shared static connection, fills
 * the report and closes the connection before exporting, so the connection has to be open for the
 * fill step only.
 */
package reports;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Reports {
    /**
     * Holds the connection between the connect step and the fill step; if connecting fails the
     * program exits before it is read.
     */
    static Connection conection= null; 
     
    /**
     * Expects the template path, the output path and a parameter list; fewer than three arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args)throws JRException, IOException, URISyntaxException, ParserConfigurationException, XPathExpressionException, SAXException, SQLException {
        //Declaración de parámetros
        String source = args[0];
        // The text after the last dot picks the export format, so "out/r.pdf" gives "pdf"; an
        // extension other than exactly pdf, xls or html fills the report but writes no file.
        String file = args[1];
        // Comma-separated entries of the form name-type-value, for example
        // "year-int-2020,city-str-Lima".
        String parameters = args[2];
        //Declaración de variables para conexión de base de datos.
        
        DocumentBuilderFactory domFactory =  DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        //Sin entidades externas ni DTD externos
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        domFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document document = builder.parse("conection.xml");
        
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Evaluating as STRING returns the text of the first matching node in document order, or
        // an empty string when none matches.
        String urljdbc = (String) xpath.compile("//jdbcDataAdapter//url").evaluate(document,XPathConstants.STRING);
        String driver = (String) xpath.compile("//jdbcDataAdapter//driver").evaluate(document,XPathConstants.STRING);
        String username = (String) xpath.compile("//jdbcDataAdapter//username").evaluate(document,XPathConstants.STRING);
        String password = (String) xpath.compile("//jdbcDataAdapter//password").evaluate(document,XPathConstants.STRING);
        
        //Split de cadena 'parameters'
        String[] params=parameters.split(",");
        //Split de argumento 'file'
        String[] format= file.split(Pattern.quote("."));
        
        // "stateid" is preset to 1, but a later "stateid-..." entry replaces it because put
        // overwrites.
        Map parametros = new HashMap<>();
        parametros.put("stateid",1);
        
        //Split para guardar datos de parámetros (nombre,tipo y valor)
        for (int i=0;i<params.length;i++){   
            // An entry needs at least two dash-separated fields, and int or str entries need a
            // third, or indexing throws; a value containing a dash keeps only its first piece, and
            // types other than int and str are skipped.
            String[] campos=params[i].split("-");
            if(campos[1].equals("int")){
                parametros.put(campos[0],Integer.parseInt(campos[2]));
            }
            if(campos[1].equals("str")){
                parametros.put(campos[0],campos[2]);  
            }  
        }
        
        
        //Conexión Base de Datos
        
		try {
			// Any failure while loading the driver class or connecting prints the message and ends
			// the process with status 4.
			Class.forName(driver).newInstance();
			conection = DriverManager.getConnection(urljdbc,username,password);
            conection.setAutoCommit(false);
		}catch(Exception e){	
		 	System.out.println("Error de conexión: "+e.getMessage());
			System.exit(4);
		}
			//Prepara el reporte
        JasperPrint jasperPrint;
        // The finally block closes the connection even when compiling or filling throws, and that
        // exception then leaves main.
        try {
            JasperReport reporte = JasperCompileManager.compileReport(source);
            jasperPrint = JasperFillManager.fillReport(reporte, parametros,conection);
        } finally {
            // The filled report no longer needs the database, so the connection closes here.
            conection.close();
        }
        
        //Exportar Pdf
        if(format[format.length-1].equals("pdf")){
            // All three export branches differ only in the exporter class and write to the path
            // given as the second argument.
            JRExporter exporter = new JRPdfExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE, new File(file));
            exporter.exportReport();
        }
        //Exportar xls
        if(format[format.length-1].equals("xls")){
            JRExporter exporter = new JRXlsExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE, new File(file));
            exporter.exportReport();
        }
        //Exportar html
        if(format[format.length-1].equals("html")){
            JRExporter exporter = new JRHtmlExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE, new File(file));
            exporter.exportReport();
        } 
    }
}
