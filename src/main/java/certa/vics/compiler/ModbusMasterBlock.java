/*
 * Collects a program's Modbus master requests and writes them into the flash table. Requests are
 * built in two steps: allocRequest or allocUnresolvedRequest appends a request and makes it the
 * current one, then allocVar or allocUnresolvedVar adds variables to that current request, so a
 * variable call made before any request call has no request to go to. resolveLinks binds each
 * request against the program, and fillFlash writes a header followed by every request in list
 * order.
 */
package certa.vics.compiler;

import java.util.ArrayList;

public class ModbusMasterBlock {

    /** Значение таймаута приема ответа по умолчанию. */
    public static final int DEF_TIMEOUT  = 400;
    /** Значение паузы между запросами по умолчанию. */
    public static final int DEF_PAUSE = 100;

    public int timeout = DEF_TIMEOUT;
    public int pause = DEF_PAUSE;
    public final ArrayList<ModbusMasterRequest> requests = new ArrayList<ModbusMasterRequest>();

    public void clear() {
        requests.clear();
    }

    /**
     * Resolution runs request by request in list order, and the first SyntaxError stops the rest.
     */
    protected void resolveLinks(Program prg) throws SyntaxError {
        for (ModbusMasterRequest r : requests)
            r.resolve(prg);
    }



    // ====== Служебное для распределения =====================================

    public void allocUnresolvedRequest(int func, int id, int address, String varCmd, String varStatus) {
        req =  new ModbusMasterRequest(func, id, address, varCmd, varStatus, null);
        requests.add(req);
    }
    public void allocRequest(int func, int id, int address, Variable varCmd, Variable varStatus) {
        req =  new ModbusMasterRequest(func, id, address, varCmd, varStatus, null);
        requests.add(req);
    }
    public void allocUnresolvedVar(String var, int digits) throws SyntaxError {
        req.allocUnresolved(var, digits);
    }
    public void allocVar(Variable var, int digits) throws SyntaxError {
        req.allocVar(var, digits);
    }

    /**
     * The request most recently added by either alloc request method, and the target of allocVar
     * and allocUnresolvedVar; it stays set until the next request call.
     */
    private ModbusMasterRequest req;



    // ====================== для записи в таблицу ===============================

    public int getFlashSize() {
        // The 5 covers the header that fillFlash writes: the count byte, then timeout and pause.
        int size=5;
        for (ModbusMasterRequest r : requests)
            size += r.getFlashSize();
        return size;
    }

    public int fillFlash(byte[] buf, int offset) throws SyntaxError {
        // requests that write no data (no registers, unsupported function) are not counted
        int count = 0;
        for (ModbusMasterRequest r : requests)
            if (r.getFlashSize() > 0)
                count++;
        // The header order is count, timeout, pause, and the 5 bytes counted in getFlashSize
        // assume this layout.
        offset = Program.fillByte((byte)count, buf, offset);
        offset = Program.fillWord(timeout, buf, offset);
        offset = Program.fillWord(pause, buf, offset);
        for (int i=0; i<requests.size(); i++)
            offset = requests.get(i).fillFlash(buf, offset);
        return offset;
    }



}
