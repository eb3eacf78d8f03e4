/*
 * Static helpers for a desktop client built on SWT, all resolving their files against the process
 * working directory. They cover several jobs: reading ';'-separated option lists, building date
 * and time strings, writing cancellation XML messages, and rewriting text files in place line by
 * line. They also validate RUT check digits, encode reference numbers into file-name-safe text and
 * back, append daily logs, show a version notice, center windows, and write the emitter
 * configuration through JAXB. Most methods catch their exceptions and print or ignore them, so
 * callers get a default value rather than an error.
 */
package sms.util;

import emisor.schema.ObjectFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;

import sms.soap.util.Documento;

public class Util {
  
  /**
   * Holds whatever the latest getPATH call resolved; each call overwrites it, and it keeps its
   * previous value if resolving fails.
   */
  private static String PATH;
  /**
   * Fixed version parts and release state, exposed only through getters; "T" is one of the three
   * state codes verificaVersionSistema recognises.
   */
  private static String nivel = "3";
  private static String mod = "3";
  private static String corr = "12";
  private static String tpVersion = " ";
  private static String estado = "T";
  
  private static String serviceName  = "/S2mcWS/S2mcService.jws";  
  private static String uri = "urn:aduana:Documentos"; 
  
  /**
   * Resolves "." to a canonical path, which is the process working directory; on failure it prints
   * the trace and returns the previous PATH, which is null if no earlier call succeeded.
   */
  public static String getPATH() {
    try {
        PATH = new File( "." ).getCanonicalPath();
    } catch(Exception e) {
        e.printStackTrace();
    }
    
    return PATH;
  }

  public static String getCorr() {
    return corr;
  }

  public static String getMod() {
    return mod;
  }

  public static String getNivel() {
    return nivel;
  }

  public static String getServiceName() {
    return serviceName;
}

  public static String getUri() {
    return uri;
  }

  public static String getTpVersion() {
    return tpVersion;
  }

  public static String getEstado() {
    return estado;
  }
  
  /**
   * Returns the ';'-separated items of a file in the properties folder under the working
   * directory, or null if reading fails. An empty file gives an empty array.
   */
  public static String[] getListado(String file) {
    Vector vct = new Vector();
    String[] listado = null; 
    BufferedReader entrada = null;
    String texto = new String();
    String s = new String();
    
    try {
        FileReader fr= new FileReader(getPATH()+"/src/maritimo/util/properties/" + file);
        entrada= new BufferedReader(fr);
        
        // Lines are joined with no separator, so "a;b" then "c" on the next line gives the items
        // "a" and "bc"; a line must end with ';' for the next line to start a new item.
        while ((s=entrada.readLine())!=null) {
            texto = texto + s;
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, ";");
        String token;
        
        while (st.hasMoreTokens()) {
            token= st.nextToken();
            vct.add(token); 
        }

        listado = new String[vct.size()];
        for (int i=0; i<vct.size(); i++) {
            listado[i] = (String) vct.get(i);
        }
        
        return listado;      
    } catch(Exception e) {
      e.printStackTrace();
    }    
    
    // Reached only after a caught exception, normally with listado still null.
    return listado;
  }
  
  /**
   * Returns " H:MM" with a leading space, the hour not padded and the minutes padded to two
   * digits. With min == 1 the time is moved back five minutes, so 14:03 gives " 13:58" and 0:03
   * gives " 23:58".
   */
  public static String getActualTime(int min) {
    Calendar cal = Calendar.getInstance();
    
    int hora = cal.get(Calendar.HOUR_OF_DAY);
    int m = cal.get(Calendar.MINUTE);
    if (min==1) {
        if (m>=5) {
            m = m - 5;
        } else {
            // Adding 23 and taking the remainder steps back one hour without going negative, so
            // hour 0 becomes 23.
            hora = (hora + 23) % 24;
            // m is 0 to 4 here, so each case sets m to m + 55.
            switch(m) {
                case 0: m=55;
                  break;
                case 1: m=56;
                  break;
                case 2: m=57;
                  break;
                case 3: m=58;
                  break;
                case 4: m=59;
                  break;
            }
        }
    }
    String minutos = String.valueOf(m);
    if (minutos.length()==1) {
        minutos = "0" + minutos;
    }
    return " "+hora+":"+minutos;
  }  
  
  /**
   * Formats c's day, month and year as DD-MM-YYYY, with both padded to two digits, and tpHora
   * choosing the suffix. Case 1 adds the current time, case 2 the fixed "23:59", case 3 nothing,
   * and case 4 the current time less five minutes. Any other tpHora returns "".
   */
  public static String getDate(int tpHora, Calendar c) {
    
    int d = c.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH counts from 0, so one is added to get the calendar month.
    int m = c.get(Calendar.MONTH) + 1;
    int anno = c.get(Calendar.YEAR);
    String dia = String.valueOf(d);
    String mes = String.valueOf(m);
    if (dia.length()==1) {
        dia = "0" + dia;
    }
    if (mes.length()==1) {
        mes = "0" + mes;
    }
    
    String fc = "";
    switch (tpHora) {
        // The time comes from the current clock, not from c. Since getActualTime already starts
        // with a space, cases 1 and 4 put two spaces between the date and the time, while case 2
        // has one.
        case 1: fc = dia + "-" + mes + "-" + anno + " " + getActualTime(0);
          break;
        case 2: fc = dia + "-" + mes + "-" + anno + " " + "23:59";
          break;
        case 3: fc = dia + "-" + mes + "-" + anno;
          break;
        case 4: fc = dia + "-" + mes + "-" + anno + " " + getActualTime(1);
          break;
    }    

    return fc;
  }    
  
  /**
   * Writes a cancellation ("N") message for a GA document, in the ISO-8859-1 it declares; contenido
   * goes in Observaciones/Observacion. contenido must not be null, and an empty string leaves out
   * the Observaciones element.
   */
  public static void envioAnulacionGA(String nroRef, String idDocServ, String contenido) {    
    BufferedWriter bw = null;
    PrintWriter salida = null;
    
    try {
        // The file goes to the mensajes folder under the working directory, named from nroRef.
        // That folder must already exist, because FileWriter does not create directories.
        bw = new BufferedWriter(new FileWriter(getPATH()+"/mensajes/SNA-GA-2.0-" + nroRef + ".xml", Charset.forName("ISO-8859-1")));
        salida = new PrintWriter(bw);         
        
        salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
        salida.println("<Documento tipo='GA' version='2.0'>");
        salida.println("<tipo-accion>N</tipo-accion>");
        // idDocServ, nroRef and contenido are written exactly as given, so any XML-special
        // characters in them must already be escaped.
        salida.println("<id-documento-servidor>" + idDocServ + "</id-documento-servidor>");
        salida.println("<numero-referencia>" + nroRef + "</numero-referencia>");
        if (!contenido.equals("")) {
            salida.println("<Observaciones><Observacion><contenido>" + contenido + "</contenido></Observacion></Observaciones>");
        }
        salida.println("</Documento>");
        
        salida.close();     
    } catch (Exception e) {
        e.printStackTrace();
    } 
    
  }    
  
  /**
   * Writes the same "N" cancellation message as envioAnulacionGA, but with document type MFTOA and
   * file prefix SNA-MFTOA-2.0-. contenido likewise must not be null, and an empty string leaves
   * out Observaciones.
   */
  public static void envioAnulacionMA(String nroRef, String idDocServ, String contenido) {    
    BufferedWriter bw = null;
    PrintWriter salida = null;
    
    try {
        bw = new BufferedWriter(new FileWriter(getPATH()+"/mensajes/SNA-MFTOA-2.0-" + nroRef + ".xml", Charset.forName("ISO-8859-1")));
        salida = new PrintWriter(bw);         
        
        salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
        salida.println("<Documento tipo='MFTOA' version='2.0'>");
        salida.println("<tipo-accion>N</tipo-accion>");
        salida.println("<id-documento-servidor>" + idDocServ + "</id-documento-servidor>");
        salida.println("<numero-referencia>" + nroRef + "</numero-referencia>");
        if (!contenido.equals("")) {
            salida.println("<Observaciones><Observacion><contenido>" + contenido + "</contenido></Observacion></Observaciones>");
        }
        salida.println("</Documento>");
        
        salida.close();     
    } catch (Exception e) {
        e.printStackTrace();
    } 
    
  }
  
  /**
   * Copies fileOriginal to fileCopia line by line. The copy is written with println, so line
   * endings become the platform separator and blank lines are dropped. A missing source file
   * prints a message; any other IOException is silently ignored.
   */
  public static void newFile(String fileOriginal, String fileCopia) {
    BufferedReader entrada = null;
    String texto = new String();
    String s = new String();   
    BufferedWriter bw = null;
    PrintWriter salida = null; 
    
    try {

        FileReader fr= new FileReader(fileOriginal);
        entrada= new BufferedReader(fr);
        
        while ((s=entrada.readLine())!=null) {
            // Each line is put back with "\n" only so the tokenizer can split on it again. Because
            // empty tokens are skipped, "a\n\nb" is copied as just "a" and "b".
            texto = texto + s + "\n";
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, "\n");
        
        bw = new BufferedWriter(new FileWriter(fileCopia));
        salida = new PrintWriter(bw);        
        
        while (st.hasMoreTokens()) {        
            salida.println(st.nextToken());
        } 
        
        salida.close();        
        
    } 
    catch(FileNotFoundException fnfex){
         System.out.println("Archivo no encontrado (newFile): "+ fnfex);
      }
      catch(IOException ioex){
      }
    
  } 
  
  /**
   * Deletes the file only if it exists, running System.gc first. The result of delete is not
   * checked, so a file that cannot be removed stays with no report.
   */
  public static void deleteFile(String file) {
    try {
        if (new File(file).exists()) {
            System.gc(); 
            new File(file).delete();
        }
    } 
    catch(Exception e){
      e.printStackTrace();
    }    
  }
  
  /**
   * Deletes every entry directly inside the named folder under the working directory. File.delete
   * removes a subfolder only if it is empty. If the folder is missing, listFiles returns null and
   * nothing happens.
   */
  public static void cleanDir(String nmDir) {
    try {
        File dir = new File(getPATH()+"/"+nmDir);
        File[] files = dir.listFiles();
        if(files != null) {
     	    for(int i=0; i<files.length; i++) {
     	        System.gc();
                files[i].delete();
            }
        }
    } 
    catch(Exception e){
      e.printStackTrace();
    }    
  }  
  
  /**
   * Same as cleanDir, then removes the folder itself; that last step succeeds only if every entry
   * inside was deleted.
   */
  public static void cleanAndDeleteDir(String nmDir) {
    try {
        File dir = new File(getPATH()+"/"+nmDir);
        File[] files = dir.listFiles();
        if(files != null) {
     	    for(int i=0; i<files.length; i++) {
     	        System.gc();
                files[i].delete();
            }
        }
        dir.delete();
    } 
    catch(Exception e){
      e.printStackTrace();
    }    
  }    
  
  /**
   * Checks a RUT by modulus 11: all '.' and '-' are removed, the last character is the check
   * digit, and the rest is the body. Example "11.111.111-1": the body digits from the right get
   * weights 2,3,4,5,6,7,2,3, which sum to 32. 32 % 11 = 10, and 11 - 10 = 1, so it is valid. The
   * body must be digits only, because Integer.parseInt throws on any other character and the
   * exception is not caught.
   */
  public static boolean isRutValido(String tpId) {
    //Saco . y - si es que vienen
    while (tpId.indexOf(".")!=-1 || tpId.indexOf("-")!=-1) {
        // Each pass removes the first '.' and the first '-', and the loop repeats until neither is
        // left.
        if (tpId.indexOf(".")!=-1) {
            String inicio = tpId.substring(0, tpId.indexOf("."));
            String fin = tpId.substring(tpId.indexOf(".")+1, tpId.length());
            tpId = inicio + fin;
        }
        if (tpId.indexOf("-")!=-1) {
            String inicio = tpId.substring(0, tpId.indexOf("-"));
            String fin = tpId.substring(tpId.indexOf("-")+1, tpId.length());
            tpId = inicio + fin;
        }        
    }
    
    String rut = new String();
    String dv = new String();
    int largo = tpId.length();
    
    // At least one body digit and the check digit are needed; a shorter input is invalid.
    if (largo<2) {
        return false;
    }
    
    if (largo>2) {
        rut = tpId.substring(0, largo-1);
    } else {
        rut = String.valueOf(tpId.charAt(0));
    }
    
    dv = String.valueOf(tpId.charAt(largo-1));
    
    if (validaDV(dv)) {
        String dvr = "0";
        int suma = 0;
        int mul = 2;
        
        for (int i=rut.length()-1; i>=0; i--) {
            suma = suma + Integer.parseInt(String.valueOf(rut.charAt(i))) * mul;
            if (mul==7) {
                mul = 2;
            } else {
                mul++;
            }
        }
        
        int res = suma % 11;
        
        // A remainder of 1 would give 10, which is written as "k"; a remainder of 0 gives "0"
        // instead of 11.
        if (res==1) {
            dvr = "k";
        } else if (res==0) {
            dvr = "0";
        } else {
            int dvi = 11-res;
            dvr = dvi+"";
        }
        
        // dv is lower-cased so that both "K" and "k" match "k".
        if(!dvr.equals(dv.toLowerCase())) {
            return false;        
        } else {
            return true;
        }
    } else {
      return false;
    }
  }
  
  /**
   * Accepts exactly one character, a digit or k/K; anything longer or empty fails.
   */
  private static boolean validaDV(String dv) {
    if (!dv.equals("0") && !dv.equals("1") && !dv.equals("2") && !dv.equals("3") && !dv.equals("4") &&
        !dv.equals("5") && !dv.equals("6") && !dv.equals("7") && !dv.equals("8") && !dv.equals("9") &&
        !dv.equals("k") && !dv.equals("K")) {
        return false;
    } else {
        return true;
    }
  }  
  
  /**
   * Replaces only the first '-' with ".(45).", the same code form
   * transformaNombreArchivoANumeroRef turns back into '-'. For example "AB-12-3" becomes
   * "AB.(45).12-3". A reference with no '-' is returned unchanged.
   */
  public static String getNmDoc(String nrRef) {
    String nmGuia = "";    

    if (nrRef.indexOf("-")!=-1) {
        nmGuia = nrRef.substring(0, nrRef.indexOf("-")) + ".(45)." + nrRef.substring(nrRef.indexOf("-")+1, nrRef.length());
    } else {
        nmGuia = nrRef;
    }
    
    return nmGuia;
  } 
  
  /**
   * Characters that transformaNumeroRefANombreArchivo replaces with their decimal code; '<' and
   * '>' are listed too, but that method returns null for them before matching.
   */
  private static char[] conv = { '\'', '/', ':', '*', '?', '\"', '<', '>', '|'  };
  
  /**
   * Builds a file-name-safe form of a reference by replacing each character in conv with
   * ".(code).", where code is the character's decimal value. For example "A/B" becomes "A.(47).B".
   * Returns null if the reference contains '<' or '>'.
   */
  public static String transformaNumeroRefANombreArchivo(String numeroRef) {

    StringBuffer ret = new StringBuffer("");
    
    for (int i=0; i<numeroRef.length(); i++) {
        
        char c = numeroRef.charAt(i);
        
        boolean convertido = false;
        for (int j=0; j<conv.length; j++) {
        
            // This test runs on the first pass of the inner loop, so any '<' or '>' aborts at
            // once.
            if(c=='<' || c=='>') {
                return null;
            } else if(c==conv[j]) {
                convertido = true;
                String conversion = ".(" + (int)c + ").";
                ret.append(conversion);
                break;
            }
        }
        if(!convertido) {
            ret.append(c);
        }
    }
    return ret.toString();
}
    
  /**
   * Reverses the encoding: each ".(n)." becomes the character with code n, so "A.(47).B" gives
   * "A/B" and ".(45)." gives '-'. Any number is decoded, not only those from conv. A non-numeric
   * code returns the fixed text "NOMBRE DE ARCHIVO INVALIDO".
   */
  public static String transformaNombreArchivoANumeroRef(String nombreArchivo) {
    
    StringBuffer ret = new StringBuffer("");
    int i = 0;
    
    // Each search starts at i, which points just past the last decoded ")." so text already
    // consumed is not scanned again.
    for (int p=nombreArchivo.indexOf(".("); p>=0; p=nombreArchivo.indexOf(".(", i)) {
        ret.append(nombreArchivo.substring(i, p));
        
        int p2 = nombreArchivo.indexOf(").", p);
        if (p2>0) {
            i = p2 + 2;
            
            String stCod = nombreArchivo.substring(p+2, p2);
            try {
                int cod = Integer.valueOf(stCod).intValue();
                
                char c = (char) cod;
                
                ret.append(c);
            }
            catch(Exception E) {
                E.printStackTrace();
                return "NOMBRE DE ARCHIVO INVALIDO";
            }
        } else {
            // A ".(" with no closing ")." is not a code: it and the rest are copied unchanged.
            i = p;
            break;
        }
        
    }
    
    // Copies whatever follows the last decoded code, or the whole name if there was none.
    ret.append(nombreArchivo.substring(i));
    
    return ret.toString();

}    
  
  /**
   * Returns the conv character whose code equals num. num must be such a code; otherwise caracter
   * stays null and toString throws NullPointerException.
   */
  public static String transformaACaracter(int num) {
    Character caracter = null;  
        
    for (int j=0; j<conv.length; j++) {            
        if (num==conv[j]) { 
            caracter = new Character(conv[j]);
        }
    }    

    return caracter.toString();
}

  
  /**
   * Rewrites file in place. A line containing <oldTag> is cut to its text before the first '<' and
   * ends with <newTag>, and the same is done for closing tags. So "  <a>x</a>" with tags a and b
   * becomes just "  <b>", and the value and the closing tag are lost. The change only keeps
   * content when the opening and closing tags are on separate lines. Blank lines are dropped.
   */
  public static void setNuevoTag(String oldTag, String newTag, String file) {
    BufferedReader entrada = null;
    BufferedWriter bw = null;
    PrintWriter newFile = null;
    String texto = new String();
    String s = new String();
    String line = "0";
    
    try {
        // line records the step reached, so the not-found message shows how far the method got.
        line = "1";
        FileReader fr= new FileReader(file);
        line = "2";
        entrada= new BufferedReader(fr);
        line = "3";
        while ((s=entrada.readLine())!=null) {
            texto = texto + s + "\n";
        }  
        entrada.close();
        line = "4";
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, "\n");
        line = "5";
        // Opening the writer truncates the file, which is safe only because its whole text was
        // read into texto first.
        bw = new BufferedWriter(new FileWriter(file));
        line = "6";
        newFile = new PrintWriter(bw);    
        String token;
        
        line = "7";
        while(st.hasMoreTokens()) {
            token = st.nextToken();
            if(token.indexOf("<"+oldTag+">")!=-1) {
                token = token.substring(0, token.indexOf("<")) + "<" + newTag + ">";
            }
            if(token.indexOf("</"+oldTag+">")!=-1) {
                token = token.substring(0, token.indexOf("<")) + "</" + newTag + ">";
            }
            newFile.println(token);
        }        
    } 
    catch(FileNotFoundException fnfex){
         System.out.println("Archivo no encontrado (setNuevoTag line["+line+"]): "+ fnfex);
      }
      catch(IOException ioex){
      }
      
    finally {
       // The writer is flushed and closed in finally, so lines already written are kept even after
       // an IOException.
       if (newFile != null) {
           newFile.flush();
           newFile.close();
       }
    }
    
  }
  
  /**
   * Rewrites the file in place with its non-empty lines, ending each with the platform line
   * separator.
   */
  public static void reBuildFile(String file) {
    BufferedReader entrada = null;
    BufferedWriter bw = null;
    PrintWriter newFile = null;
    String texto = new String();
    String s = new String();
    
    try {
        FileReader fr= new FileReader(file);
        entrada= new BufferedReader(fr);
        while ((s=entrada.readLine())!=null) {
            texto = texto + s + "\n";
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, "\n");
        bw = new BufferedWriter(new FileWriter(file));
        newFile = new PrintWriter(bw);    
        String token;
        
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            newFile.println(token);
        }        
        
        newFile.flush();
        newFile.close();
    } 
    catch(FileNotFoundException fnfex){
         System.out.println("Archivo no encontrado: "+ fnfex);
      }
      catch(IOException ioex){
      }
    
  }    
  
  /**
   * Returns the zero-based position of selected among the items of a properties file. Unlike
   * getListado, each line is ended with ';' here, so "a;b" then "c" gives items a, b, c, and "c"
   * is at position 2. If selected is absent, the item count is returned; on a read failure, the
   * count reached so far is returned, which is 0 for a missing file.
   */
  public static int getSelected(String selected, String nmPropertie) {
    int select = 0;
    BufferedReader entrada = null;
    String texto = new String();
    String s = new String();
    
    try {
        FileReader fr= new FileReader(getPATH()+"/src/maritimo/util/properties/" + nmPropertie);
        entrada= new BufferedReader(fr);
        while ((s=entrada.readLine())!=null) {
            texto = texto + s + ";";
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, ";");
        String token;
        
        while (st.hasMoreTokens()) {
            token= st.nextToken();
            if (token.equals(selected)) {
                return select;
            }
            select++;        
        }
              
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    return select;
  }  
  
  /**
   * Rewrites file in place and adds marca as a new line after the fourth non-empty line, since
   * cont counts from 0. A file with fewer than four non-empty lines gets no mark.
   * deleteMarcaDocEnviado removes the mark again.
   */
  public static void marcaDocEnviado(String file, String marca) {
    BufferedReader entrada = null;
    BufferedWriter bw = null;
    PrintWriter newFile = null;
    String texto = new String();
    String s = new String();
    
    try {
        FileReader fr= new FileReader(file);
        entrada= new BufferedReader(fr);
        while ((s=entrada.readLine())!=null) {
            texto = texto + s + "\n";
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, "\n");
        bw = new BufferedWriter(new FileWriter(file));
        newFile = new PrintWriter(bw);    
        String token;
        int cont = 0;
        
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            newFile.println(token);
            if(cont==3) {
                newFile.println(marca);
            }
            
            cont++;
        }   
        
        newFile.close();
    } 
    catch(FileNotFoundException fnfex){
         System.out.println("Archivo no encontrado: "+ fnfex);
      }
      catch(IOException ioex){
      }
    
  }  
  
  /**
   * Rewrites file without every line that contains marca anywhere in it, and returns true if at
   * least one such line was removed. An empty marca matches every line, so the whole file is
   * emptied. A missing file gives false.
   */
  public static boolean deleteMarcaDocEnviado(String file, String marca) {
    BufferedReader entrada = null;
    BufferedWriter bw = null;
    PrintWriter newFile = null;
    String texto = new String();
    String s = new String();
    boolean conMarca = false;
    
    try {
        FileReader fr= new FileReader(file);
        entrada= new BufferedReader(fr);
        while ((s=entrada.readLine())!=null) {
            texto = texto + s + "\n";
        }        
        entrada.close();
        
        //Comienzo la adquisición de datos
        StringTokenizer st= new StringTokenizer(texto, "\n");
        bw = new BufferedWriter(new FileWriter(file));
        newFile = new PrintWriter(bw);    
        String token;
        
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if(token.indexOf(marca)==-1) {   
                newFile.println(token);
            } else {
                conMarca = true;
            }
        }   
        
        newFile.close();
    } 
    catch(FileNotFoundException fnfex){
         System.out.println("Archivo no encontrado: "+ fnfex);
      }
      catch(IOException ioex){
      }
    
    return conMarca;
  } 
  
  /**
   * Appends msg and "\n" to a per-day file in the log folder under the working directory, named
   * with the ddMMyyyy date, creating the folder and file if needed.
   */
  public static void creaLog(String msg) {
      try {
          DateFormat df = new SimpleDateFormat("ddMMyyyy");
          String date = df.format(new Date());
          
          File logFolder = new File(getPATH() + "/log");
          if (!logFolder.exists()) 
              logFolder.mkdirs();
          
          File logFile = new File(getPATH()+"/log/smsLog-"+date+".log");
          if (!logFile.exists()) 
              logFile.createNewFile();
          
          // The true argument makes FileWriter append, so messages from the same day build up in
          // one file.
          FileWriter out = new FileWriter(logFile.getCanonicalPath(), true);
          out.write(msg + "\n");
          out.flush();
          out.close();
          
      } catch(Exception e) {
          e.printStackTrace();
      }
  }
  
  /**
   * Appends one record to the day's dataLog file: the LogDTO fields in the order below, each
   * followed by ';', including the last one, then "\n".
   */
  public static void creaLog(LogDTO log) {
      try {
          DateFormat df = new SimpleDateFormat("ddMMyyyy");
          String date = df.format(new Date());
          
          File logFolder = new File(getPATH() + "/log");
          if (!logFolder.exists()) 
              logFolder.mkdirs();
          
          File logFile = new File(getPATH()+"/log/dataLog-"+date+".txt");
          if (!logFile.exists()) 
              logFile.createNewFile();
          
          FileWriter out = new FileWriter(logFile.getCanonicalPath(), true);
          out.write(log.getNroReferencia() + ";" + 
                    log.getFhInicio() + ";" +
                    log.getFhTermino() + ";" +
                    log.getTpoProceso() + ";" +
                    log.getTotMemoria() + ";" +
                    log.getMemInicio() + ";" +
                    log.getMemTermino() + ";" +
                    log.getMemUsada() + ";" +
                    log.getTpDocumento() + ";" +
                    log.getTpRutina() + ";" +
                    log.getTpAccion() + ";" + "\n");
          out.flush();
          out.close();
          
      } catch(Exception e) {
          e.printStackTrace();
      }
  } 
  
  /**
   * Reports free memory as a truncated percentage of the JVM's current total heap. For example, 30
   * free of 128 gives 0.234, so 23% is shown.
   */
  public static String getMemoria() {
    long freeMem = Runtime.getRuntime().freeMemory();
    long totalMem = Runtime.getRuntime().totalMemory();                        
    
    double pctFree = (double) freeMem/totalMem;                        
    long pFree = (int) (100*pctFree);             
    return "DATA: " + pFree + "% free" + " , total = " + totalMem + " , free = " + freeMem;
  }
  
  /**
   * Reads the server version from the Hashtable at index 1 of softData; index 0 is not used. The
   * values under "nivel", "modificaciones" and "correcciones" are parsed as ints. Example: local
   * 3.3.12 against server 3.4.0 passes the second clause, so the notice is shown; against 3.2.20
   * every clause fails, so nothing is shown. An estado other than B, T or P opens the box with no
   * message set.
   */
  public static void verificaVersionSistema(Composite parent, int nivel, int modificacion, int correccion, Vector softData, String estado, String sistema) {
    // size() > 1 alone already excludes an empty vector; index 1 is required because that is where
    // the data is read.
    if (!softData.isEmpty() && softData.size()>1) {
        Hashtable ht = (Hashtable) softData.get(1);                        
        
        int n = Integer.parseInt((String) ht.get("nivel"));
        int m = Integer.parseInt((String) ht.get("modificaciones"));
        int c = Integer.parseInt((String) ht.get("correcciones"));
        
        // Se avisa solo si la version del servidor es mayor que la local
        if ((n>=nivel && m>=modificacion && c>correccion) || 
            (n>=nivel && m>modificacion) ||
             n>nivel) {
            
            MessageBox msnBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.YES);
            msnBox.setText("SMS");
            
            if (estado.equals("B")) {
                msnBox.setMessage("Disponible nueva versión Beta de " + sistema + "\n\n" +
                            "Su versión: " + nivel + "." + modificacion + "." + correccion + "\n" +
                            "Versión disponible: " + n + "." + m + "." + c + "\n\n" +
                            "Ingrese a \\\\172.20.110.178\\sms y descárguela");
            } else if (estado.equals("T")) {
                msnBox.setMessage("Existe una nueva versión de " + sistema + " para Pruebas publicada en el portal de Aduana\n\n" +
                       "Su versión: " + nivel + "." + modificacion + "." + correccion + "\n" +
                       "Versión disponible: " + n + "." + m + "." + c + "\n\n" +
                       "Ingrese a www.aduana.cl, Manifiesto Carga Electrónico y descárguela");
            } else if (estado.equals("P")) {
                msnBox.setMessage("Existe una nueva versión de " + sistema + " para Producción publicada en el portal de Aduana\n\n" +
                        "Su versión: " + nivel + "." + modificacion + "." + correccion + "\n" +
                        "Versión disponible: " + n + "." + m + "." + c + "\n\n" +
                        "Ingrese a www.aduana.cl, Manifiesto Carga Electrónico y descárguela");
            }
            msnBox.open();
        }      
    }
    
  }  
  
  /**
   * Centers the window on the primary monitor, adding the monitor's own x and y so it also works
   * when that monitor does not start at 0,0. A window larger than the monitor gets a position
   * before the monitor's left or top edge.
   */
  public static void centraVentana(Composite parent) {
    //Centro las ventanas
    Monitor primary = parent.getDisplay().getPrimaryMonitor();
    Rectangle bounds = primary.getBounds();
    Rectangle rect = parent.getBounds();
    int x = bounds.x + (bounds.width - rect.width)/2;
    int y = bounds.y + (bounds.height - rect.height)/2;
    parent.setLocation(x,y); 
  }  
  
  /**
   * Splits getFileSrc, which has the form server-type-version-reference.ext, and keeps the first
   * three parts. The reference is everything after the third '-' up to the last '.', so it may
   * itself contain '-' or '.'. It is then encoded. Example: "SNA-GA-2.0-A/B.xml" gives
   * "SNA-GA-2.0-A.(47).B.xml". A name with fewer than three '-' makes nextToken throw
   * NoSuchElementException, which is outside the try and reaches the caller.
   */
  public static String creaNmArchivo(Documento documento) {
      StringTokenizer nmArchivo = new StringTokenizer(documento.getFileSrc(), "-");
      String server = nmArchivo.nextToken();
      String tpDoc = nmArchivo.nextToken();
      String version = nmArchivo.nextToken();
      String nrRef = new String();
      try {
          String nmFile = documento.getFileSrc();
          // The substring after each of the first three '-' is taken, skipping server, type and
          // version so that any '-' inside the reference is kept.
          for (int i=0; i<3; i++) {//se saltan servidor, tipo y version
              nmFile = nmFile.substring(nmFile.indexOf("-")+1);
          }
          
          nrRef = nmFile.substring(0, nmFile.lastIndexOf("."));
          nrRef = Util.transformaNumeroRefANombreArchivo(nrRef);
          
      } catch(Exception e) {
          e.printStackTrace();
      }        
      
      return server + "-" + tpDoc + "-" + version + "-" + nrRef + ".xml";
  }  
  
  /**
   * Builds the emitter document from the Hashtable at index 1 of emisorData, or a placeholder with
   * observation "NO_DATA" when there is none. It then validates the document with the JAXB
   * Validator. Only a valid document is written to conf/emisor.xml, in ISO-8859-1 and indented. An
   * invalid one writes nothing and reports nothing.
   */
  public static void creaEmisorConf(Vector emisorData) {
    
    try {
        ObjectFactory objFactory = new ObjectFactory();                  
        emisor.schema.Documento documento = objFactory.createDocumento();            
        
        if (!emisorData.isEmpty() && emisorData.size()>1) {
            Hashtable ht = (Hashtable) emisorData.get(1);
            
            documento.setCodPais((String) ht.get("cdPais"));
            
            // Direccion is set only when present and non-empty, so an empty string leaves it out
            // instead of writing an empty element.
            if(ht.get("direccion")!=null && !ht.get("direccion").equals("")) {
                documento.setDireccion((String) ht.get("direccion"));
            }
        
            documento.setNacionalidad((String) ht.get("nacionalidad"));                
            documento.setNombre((String) ht.get("nombre"));
            documento.setTipo("SMS");
            documento.setTipoId((String) ht.get("tpId"));
            documento.setValorId((String) ht.get("valorId"));
            documento.setVersion("1.0");
            
        } else {
            documento.setTipo("SMS");
            documento.setObservacion("NO_DATA");
            documento.setVersion("1.0");
        }
        
        JAXBContext jc = JAXBContext.newInstance("emisor.schema");
        
        Validator v = jc.createValidator();                                    
        boolean valid = v.validateRoot(documento);        
                
        if(valid) {
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_ENCODING,"ISO-8859-1");
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,Boolean.TRUE);            
            String xml = getPATH() + "/conf/emisor.xml";
            // The conf folder must already exist, because FileOutputStream does not create
            // directories.
            FileOutputStream out = new FileOutputStream(xml);
            try {
                m.marshal(documento,out);
            } finally {
                // Closing in finally releases the file even if marshal throws, and the exception
                // then reaches the outer catch.
                out.close();
            }
        }
        
    } catch (Exception e) {
        e.printStackTrace();
    }       
  }      
}
