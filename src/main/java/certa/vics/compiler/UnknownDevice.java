package certa.vics.compiler;

/**
 * Исключительная ситуация, возникающая при использовании в программе
 * устройства, которое не поддерживается.
 */
public class UnknownDevice extends Exception
{	
	private static final long serialVersionUID = 1L;
	public final int line;
    public UnknownDevice(String device)
    {
    	super("Устройство " + device + " не поддерживается в данной версии ViCS");
    	// This constructor always sets line to 0, so no source position is recorded.
    	this.line = 0;
    }
}
