package certa.vics.compiler;

import java.util.ArrayList;

public class ModbusMasterProfile {

  /** Default timeout, ms */ 
  public final static int DEF_TIMEOUT = 400;
  /** Default pause between requests, ms */
  public final static int DEF_PAUSE = 100;
  
  /** Timeout waiting for response, in ms */
  public int timeout = DEF_TIMEOUT;
  /** Pause between requests, in ms */
  public int pause = DEF_PAUSE;
  /** Number of VX modules */
  public int vxModules = 0;

  /** Requests */
  public final ArrayList<ModbusMasterRequest> requests = new ArrayList<ModbusMasterRequest>();
  /** Current request to alloc variables */
  private ModbusMasterRequest req;

  /**
   * Leaves timeout, pause, vxModules and the current request unchanged.
   */
  public void clear() {
    requests.clear();
  }

  /** Resolves all links */
  protected void resolveLinks(Program prg) throws SyntaxError {
    for (ModbusMasterRequest r : requests)
      r.resolve(prg);
  }
  
  /** Allocates new unresolved request */
  public void allocUnresolvedRequest(int func, int id, int address, String cmdVar, String repVar, String errVar) {
    // Becomes the current request, and the following allocVar/allocUnresolvedVar calls attach to
    // it. Calling those before any request is allocated finds req null.
    req = new ModbusMasterRequest(func, id, address, cmdVar, repVar, errVar);
    requests.add(req);
  }
  
  /** Allocates new request */
  public void allocRequest(int func, int id, int address, Variable cmdVar, Variable repVar, Variable errVar) {
    req = new ModbusMasterRequest(func, id, address, cmdVar, repVar, errVar);
    requests.add(req);
  }
  
  /** Allocates new unresolved variable */
  public void allocUnresolvedVar(String name, int digits) throws SyntaxError {
    req.allocUnresolved(name, digits);
  }
  
  /** Allocates new variable */
  public void allocVar(Variable var, int digits) {
    req.allocVar(var, digits);
  }
  
  /** Returns size of the config section in the Flash */
  public int getFlashSize() {
    // 8-byte header: the constant byte 1, a flags byte, then count, timeout and pause as words.
    int size = 8;
    for (ModbusMasterRequest r : requests)
      size += r.getFlashSize();
    return size;
  }
  
  /** Fills config into the buffer */
  public int fillFlash(boolean isGateway, byte[] buffer, int offset) throws SyntaxError {
    // Requests with zero flash size are left out of the count.
    int rcount = 0;
    for (ModbusMasterRequest r : requests)
      if (r.getFlashSize() > 0)
        rcount++;

    offset = Program.fillByte(1, buffer, offset);
    // Bit 0 is gateway and bits 1..4 hold vxModules. For example, a gateway with 3 modules gives
    // 0x07, while 16 modules is masked to 0.
    offset = Program.fillByte((isGateway ? 1 : 0) + ((vxModules << 1) & 0x1F), buffer, offset);
    offset = Program.fillWord(rcount, buffer, offset);
    offset = Program.fillWord(timeout, buffer, offset);
    offset = Program.fillWord(pause, buffer, offset);
    for (int i = 0; i < requests.size(); i++)
      offset = requests.get(i).fillFlash(buffer, offset);

    return offset;
  }
  
}
