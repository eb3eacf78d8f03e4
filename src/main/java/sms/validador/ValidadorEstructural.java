/*
 * Sorts a batch of incoming message documents by structure. The constructor runs init at once,
 * which takes each document's type and version from its file name, runs the matching per-type
 * validator on the file under path/mensajes, and keeps the documents that pass for getValidos.
 * Documents with a non-xml extension, and those that fail validation, are copied into
 * xml/invalidos under Util.getPATH() and deleted from its mensajes folder. Names that cannot be
 * parsed, or that name an unlisted type and version, are neither kept nor moved.
 */
package sms.validador;

import java.io.File;
import java.util.Vector;

import sms.soap.Start;
import sms.soap.util.Documento;
import sms.util.Util;
import sms.validador.docs.BLv10;
import sms.validador.docs.BTIv10;
import sms.validador.docs.GAv20;
import sms.validador.docs.GRv10;
import sms.validador.docs.GTIMEv10;
import sms.validador.docs.MFTOAv20;
import sms.validador.docs.MFTOCv10;
import sms.validador.docs.MFTOv10;
import sms.validador.docs.TIFv10;

public class ValidadorEstructural 
{
	private String path;
	private Documento [] docs=new Documento[0];
	/**
	 * Starts empty, so getValidos returns an empty array rather than null if init throws before
	 * filling it.
	 */
	private Documento [] validos=new Documento[0];
	
	public ValidadorEstructural(String path, Documento [] docs)
	{
		this.path=path;
		this.docs=docs;
		init();
	}

	
	private void init()
	{  
		Vector valid = new Vector();
		Vector invalid = new Vector();
		try
		{
		  
		  for(int i=0;i<docs.length;i++)
		  {
		    // Null slots are skipped and end up in neither list.
		    if(docs[i]!=null)
		    {
		    	String tpDoc=docs[i].getFileSrc();
				  // A name shorter than four characters has no .xml extension and is moved as invalid.
				  if(tpDoc.toLowerCase().endsWith(".xml"))
				  {
				  	// el tipo va entre el primer y segundo guion, la version entre el segundo y el tercero
				  	if(tpDoc.indexOf("-")!=-1)
		    		{
				      // Example: X-BL-1.0-7.xml leaves BL-1.0-7.xml here, then gives tpDoc BL and
				      // version 1.0. A third hyphen is required, so X-BL-1.0.xml is skipped and
				      // stays in mensajes.
				      tpDoc=tpDoc.substring(tpDoc.indexOf("-")+1,tpDoc.length());
				  	  String version=tpDoc;
				  	  if(tpDoc.indexOf("-")!=-1)
				      { 
				      	tpDoc=tpDoc.substring(0,tpDoc.indexOf("-"));
				      	version=version.substring(version.indexOf("-")+1,version.length());
				      	if(version.indexOf("-")!=-1)
				      	{
				      	  version=version.substring(0,version.indexOf("-"));
				      	  // An unknown type or version adds nothing to either list, so such files
				      	  // also stay where they are.
				      	  if(existeTPDoc(tpDoc,version))
				      	  {
				      	  	if(isValid(path+"/mensajes/"+docs[i].getFileSrc(),docs[i].getFileSrc(),tpDoc,version))valid.add(docs[i]);
				      	  	else invalid.add(docs[i]);
				      	  }
				      	}       	      	
				      }				      
				    }				  
				  }			 				  
				  else 
				  {
				  	invalid.add(docs[i]);
				  	Start.pe("\t=> ["+docs[i].getFileSrc()+"]: Documento con extension Invalida.-");
				  } 
		    }		
		  }
		  validos=new Documento[valid.size()];
		  for(int j=0;j<valid.size();j++)validos[j]=(Documento )valid.get(j);   
		  if(!invalid.isEmpty())
		  {
		  	if(!new File(Util.getPATH()+"/xml/invalidos").exists())new File(Util.getPATH()+"/xml/invalidos").mkdirs();
		  	for(int k=0;k<invalid.size();k++)
		  	{
		  		Documento doc = (Documento)invalid.get(k);
		  		// Moving is a copy followed by a delete, both under Util.getPATH(), which need not
		  		// equal the path used to read the files above.
		  		Util.newFile(Util.getPATH()+"/mensajes/"+doc.getFileSrc(),Util.getPATH()+"/xml/invalidos/"+doc.getFileSrc());
          Util.deleteFile(Util.getPATH()+"/mensajes/"+doc.getFileSrc());          
		  	}	  
		  }
		}
		catch(Exception e)
		{
		  // Any exception, including one from a null docs array, stops the rest of the batch;
		  // documents already moved stay moved, and validos keeps whatever it held.
		  e.printStackTrace();		  
		}
	}
	
	
	private boolean existeTPDoc(String tpDoc, String version)
	{
	  // Whitelist of the type and version pairs accepted for validation. MIC 1.0 passes here, but
	  // isValid has no validator for it, so MIC documents always fail validation and are moved as
	  // invalid.
	  if(tpDoc.equals("MFTOA")&&version.equals("2.0"))return(true);
	  else if(tpDoc.equals("GA")&&version.equals("2.0"))return(true);
	  else if(tpDoc.equals("MFTO")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("BL")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("MIC")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("MFTOC")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("GTIME")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("GR")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("BTI")&&version.equals("1.0"))return(true);
	  else if(tpDoc.equals("TIF")&&version.equals("1.0"))return(true);
	  else return(false);	
	}
	/**
	 * Dispatches on type and version to a per-type validator built from the full path and the bare
	 * file name, returning its result. BL is matched on type alone, but existeTPDoc runs first and
	 * only admits BL 1.0.
	 */
	private boolean isValid(String file, String doc,String tpDoc, String version)
	{
		 if(tpDoc.equals("MFTOA")&&version.equals("2.0"))return(new MFTOAv20(file,doc).isValid());
		 else if(tpDoc.equals("GA")&&version.equals("2.0"))return(new GAv20(file,doc).isValid());
		 else if(tpDoc.equals("MFTO")&&version.equals("1.0"))return(new MFTOv10(file,doc).isValid());
		 else if(tpDoc.equals("BL"))return(new BLv10(file,doc).isValid()); 
		 else if(tpDoc.equals("MIC"))
		 {
		 	Start.pe("\t<<<Validación no Implementada para Documentos MIC>>>");
		 }
		 else if(tpDoc.equals("MFTOC")&&version.equals("1.0"))return(new MFTOCv10(file,doc).isValid());
		 else if(tpDoc.equals("GTIME")&&version.equals("1.0"))return(new GTIMEv10(file,doc).isValid());
		 else if(tpDoc.equals("GR")&&version.equals("1.0"))return(new GRv10(file,doc).isValid());
		 else if(tpDoc.equals("BTI")&&version.equals("1.0"))return(new BTIv10 (file,doc).isValid());
		 else if(tpDoc.equals("TIF")&&version.equals("1.0"))return(new TIFv10(file,doc).isValid());
		 return(false);
	}
	
	/**
	 * Documents that passed validation, in input order.
	 */
	public Documento [] getValidos(){return(validos);}
}
