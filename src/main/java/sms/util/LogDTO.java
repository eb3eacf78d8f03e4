/*
 * Holds the figures of one process run as plain mutable fields, each with a getter and setter. No
 * method validates or derives anything, so memUsada is stored as given rather than worked out from
 * memInicio and memTermino, and tpoProceso is likewise independent of fhInicio and fhTermino.
 */
package sms.util;

/**
 * Registro de datos de un proceso, que Util.creaLog(LogDTO) escribe en log/dataLog-ddMMyyyy.txt.
 */
public class LogDTO {

  /**
   * The String fields stay null and the long fields stay 0 until their setter is called, so
   * whatever reads this record must handle values that were never set.
   */
  private String nroReferencia;
  private String fhInicio;
  private String fhTermino;
  private long tpoProceso;
  private long totMemoria;
  private long memInicio;
  private long memTermino;
  private long memUsada;
  private String tpDocumento;
  private String tpRutina;
  private String tpAccion;

  public String getNroReferencia(){return nroReferencia;}
  public void setNroReferencia(String nroReferencia){this.nroReferencia=nroReferencia;}
  public String getFhInicio(){return fhInicio;}
  public void setFhInicio(String fhInicio){this.fhInicio=fhInicio;}
  public String getFhTermino(){return fhTermino;}
  public void setFhTermino(String fhTermino){this.fhTermino=fhTermino;}
  public long getTpoProceso(){return tpoProceso;}
  public void setTpoProceso(long tpoProceso){this.tpoProceso=tpoProceso;}
  public long getTotMemoria(){return totMemoria;}
  public void setTotMemoria(long totMemoria){this.totMemoria=totMemoria;}
  public long getMemInicio(){return memInicio;}
  public void setMemInicio(long memInicio){this.memInicio=memInicio;}
  public long getMemTermino(){return memTermino;}
  public void setMemTermino(long memTermino){this.memTermino=memTermino;}
  public long getMemUsada(){return memUsada;}
  public void setMemUsada(long memUsada){this.memUsada=memUsada;}
  public String getTpDocumento(){return tpDocumento;}
  public void setTpDocumento(String tpDocumento){this.tpDocumento=tpDocumento;}
  public String getTpRutina(){return tpRutina;}
  public void setTpRutina(String tpRutina){this.tpRutina=tpRutina;}
  public String getTpAccion(){return tpAccion;}
  public void setTpAccion(String tpAccion){this.tpAccion=tpAccion;}
}
