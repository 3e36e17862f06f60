import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptVM
  {
  
  
  //  variables
  //
  private Game host;
  
  /**
   * One slot only; the loops bound by 1 and the slot wrap in run rely on this size.
   */
  private static LevelConfig[] slots = new LevelConfig[1];
  
  private static int symbolCount = CommandExecutor.keyNames.length;
  
  private static CommandExecutor[] symbols = new CommandExecutor[symbolCount];
  
  private String[][] stringTables;                          //  string tables for each thread
  
  private int[][] temps;                                //  operator helpers
  private int[][] popped;                             //  operator helpers
  /**
   * Registers are kept in blocks of 7 per slot, read as slot*7 plus one of the offsets below.
   */
  private int[] regs;                                   // registers
  
  private short[][] callStack;
  
  private int currentSlot;                             //  thread that is running now
  private int scheduling;
  
  private long sliceStart;
  
  private String requestedName;                                 //  command name to dispatch
  private String candidateName;                                 //  >> keyword handlers
  private boolean halted = false;
  
  
  //  constants
  //
  private static final int ROUND_ROBAN = 0;
  
  private static final String STR_MAGIC_INFO = "XSE0";
  
  //  register offsets inside a thread's block of 7 registers
  //
  private static final int CODE_TP = 0;
  private static final int LEVEL = 1;
  private static final int STACK_TOP = 2;
  private static final int STACK_PTR = 3;
  private static final int CODE_TOP = 4;
  private static final int CALL_STACK_TP = 5;
  private static final int SYNC = 6;
  
  //  time slices
  //
  private static final int TTL_SLOW = 20;
  private static final int TTL_NORMAL = 40;
  private static final int TTL_FAST = 80;
  
  //  operand types
  //
  private static final int JTYPE_INT = 0;
  private static final int JTYPE_FLOAT = 1;
  private static final int JTYPE_STRING = 2;
  private static final int JTYPE_VAR = 3;
  private static final int JTYPE_VAR_AT_VAR = 4;
  private static final int JTYPE_ALT_RETVAL = 8;
  
  //  opcodes
  //
  private static final int COP_ASSIGN = 0;
  private static final int COP_ADD = 1;
  private static final int COP_SUB = 2;
  private static final int COP_MUL = 3;
  private static final int COP_DIV = 4;
  private static final int COP_MOD = 5;
  private static final int COP_POW = 6;
  private static final int COP_INVERS = 7;
  private static final int COP_INC = 8;
  private static final int COP_DEC = 9;
  private static final int COP_BAND = 10;
  private static final int COP_BOR = 11;
  private static final int COP_BXOR = 12;
  private static final int COP_BINVERS = 13;
  private static final int COP_BSHL = 14;
  private static final int COP_BSHR = 15;
  private static final int COP_CONCAT = 16;
  private static final int COP_JUMP = 19;
  private static final int COP_BEQ = 20;
  private static final int COP_BNE = 21;
  private static final int COP_BG = 22;
  private static final int COP_BL = 23;
  private static final int COP_BGE = 24;
  private static final int COP_BLE = 25;
  private static final int COP_PUSH = 26;
  private static final int COP_POP = 27;
  private static final int COP_CALL = 28;
  private static final int COP_RET = 29;
  private static final int COP_COMMAND = 30;
  private static final int COP_SLEEP = 31;
  private static final int COP_SUSPEND = 32;
  
  //  error codes
  //
  private static final byte BAD_FILE_MAGIC = 2;
  private static final byte BAD_FILE_VERSION = 3;
  private static final byte BAD_VM_MEMORY = -2;
  private static final byte BAD_VM_STACK = -5;
  private static final byte BAD_VM_DATATYPE = -6;
  private static final byte BAD_VM_DATATYPE2 = -7;
  private static final byte BAD_VM_INDEX = -8;
  private static final byte BAD_VM_ARGCOUNT = -10;
  
  
  
  //  constructor
  //
  public ScriptVM(Game parent)
    {
    host = parent;
    }


  //  setup arrays for threads
  //
  public final void initialize()
    {
    //  just helpers for writing alt value
    //
    this.temps = new int[1][2];
    this.popped = new int[1][2];
    
    //  main registers
    //
    this.regs = new int[7];
    
    //  call stack for function calls
    //
    this.callStack = new short[1][32];
    
    //  create level configurations
    //
    for(int i = 0; i < 1; i++)
      {
      slots[i] = new LevelConfig(this);
      slots[i].enabled = false;
      slots[i].running = false;
      slots[i].visible = false;
      slots[i].sleeping = false;
      }
    
    //  create "keyword" handlers
    //
    for (int i = 0; i < symbolCount; i++)
      {
      symbols[i] = new CommandExecutor(this.host, this);
      symbols[i].active = false;
      symbols[i].text = null;
      }
    
  
    //  create string tables
    //
    this.stringTables = new String[1][];
    
    //  set scheduling (round-robin switching is off)
    //
    this.scheduling = 1;
    this.currentSlot = 0;
    
    return;
    }

  //  release thread data
  //
  public final void release()
    {
    for(int i = 0; i < 1; i++)
      {
      if(slots[i] != null)
        {
        resetSlot(i);
        slots[i] = null;
        }
      }
    
    for(int i = 0; i < symbolCount; i++)
      {
      symbols[i] = null;
      }
    
    
    this.temps = null;
    this.popped = null;
    this.regs = null;
    this.callStack = null;
    
    this.stringTables = null;
    
    return;
    }

  //  mark slot as inactive etc.
  //
  public final void resetSlot(int tid)
    {
    if(slots[tid] == null) return;
    if(!slots[tid].enabled) return;
    
    slots[tid].scores = null;
    slots[tid].enabled = false;
    slots[tid].running = false;
    slots[tid].code = null;
    this.stringTables[tid] = null;
    slots[tid].counts = null;
    slots[tid].labels = null;
    slots[tid].names = null;
    }

  //  prepare given script to run
  //
  public final int loadScript(String name, int controlValue) throws IOException
    {
    //  search for free slot
    //
    boolean hasfree = false;
    for(int i = 0; i < 1; i++)
      {
      if(!slots[i].enabled)
        {
        hasfree = true;
        break;
        }
      }
    if(!hasfree) return 5;
    
    //  slot to use
    //
    short threadId = 0;
    
    //  open file
    //
    DataInputStream stream = new DataInputStream(Game.openResource(name.getClass(), name));
    
    //  read all sections
    //
    try
      {
      //  speed override (none)
      //
      int speedOverride = 0;
      
      //  check magic info "XSE0"
      //
      if(!stream.readUTF().equals(STR_MAGIC_INFO))
        {
        reportError(BAD_FILE_MAGIC);
        throw new IOException();
        }
      
      //  check interface version
      //
      int i_app = stream.read(); int i_vm = stream.read();
      if(i_app != 0 || i_vm != 8)
        {
        reportError(BAD_FILE_VERSION);
        throw new IOException();
        }
      
      //  read scores
      //
      int count = stream.readInt();
      // A count of 0 in the file selects a default of 1024 cells for scores.
      if(count==0) slots[threadId].scores = new int[1024]; else 
          slots[threadId].scores = new int[count];
      this.regs[CODE_TOP] = stream.readInt();
      
      //  read visibility flag
      //
      slots[threadId].visible = stream.readByte() == 1;
      
      //  read current level
      //
      this.regs[LEVEL] = stream.readInt();
      
      //  read speed
      //
      byte level = stream.readByte();
      
      //  read custom sync value
      //
      slots[threadId].endTime = stream.readInt();
      
      //  apply speed override
      //
      if(speedOverride != 0) level = (byte)speedOverride;
      
      //  set sync value if default
      //
      switch(level)
        {
        case 1:
          slots[threadId].endTime = this.regs[SYNC] = TTL_SLOW;
          break;
        case 2:
          slots[threadId].endTime = this.regs[SYNC] = TTL_NORMAL;
          break;
        case 3:
          slots[threadId].endTime = this.regs[SYNC] = TTL_FAST;
          break;
        default:
        }
      
      //  read tile data
      //
      readTileData(threadId, stream);
      
      //  read file constants
      //
      readStringTable(threadId, stream);
      
      //  read function names
      //
      readLabels(threadId, stream);
      
      //  read variable names
      //
      readNames(threadId, stream);
      }
    
      //  file is broken for some reason
      //
    catch (Exception ex)
      {
      ex.printStackTrace();
      stream.close();
      throw new IOException(ex.toString());
      }
    
    //  close file
    //
    stream.close();
    
    //  activate the thread
    //
    slots[threadId].enabled = true;
    slots[threadId].running = true;
    
    //  set entry point
    //
    if (slots[threadId].visible)
      this.regs[CODE_TP] = slots[threadId].counts[this.regs[LEVEL]*3];
    else
      this.regs[CODE_TP] = -1;
  
    //  set initial 'sleep' flag
    //
    slots[threadId].startTime = 0;
    slots[threadId].sleeping = false;
    
    //  init stack pointers
    //
    this.regs[STACK_TOP] = 0;
    this.regs[CALL_STACK_TP] = 0;
    
    //  init thread stack
    //
    this.regs[STACK_PTR] = 0;
    
    // Globals take CODE_TOP pairs, then the entry function's locals come after them; STACK_PTR
    // ends at the top of that area.
    this.reserveStack(threadId, this.regs[CODE_TOP] << 1);
    this.reserveStack(threadId, slots[threadId].counts[this.regs[LEVEL]*3 + 2] << 1);
    slots[threadId].enabled = true;
    
    //  slot is finally running
    //
    return 0;
    }


  //  read tile data
  //
  private static void readTileData(int threadId, DataInputStream stream) throws IOException
    {
    int i, j;
    
    //  read level tiles count
    //
    int count = stream.readInt();
    slots[threadId].code = new byte[count][];
    
    //  read each tile data
    //
    for(i = -1; ++i < count;)
      {
      //  read tile function ID
      //
      byte tid = (byte)stream.readShort();
      
      //  read tile columns count
      //
      byte columnscount = stream.readByte();
      
      //  make room for data
      //
      slots[threadId].code[i] = new byte[columnscount * 5 + 2];
      
      //  write tile ID
      //
      slots[threadId].code[i][0] = tid;
      
      //  write columns count
      //
      slots[threadId].code[i][1] = columnscount;
      
      //  read single tile data (5 bytes per column)
      //
      for(j = -1; ++j < columnscount;)
        {
        //  read param type
        //
        tid = stream.readByte();
        slots[threadId].code[i][2 + j * 5 + 0] = tid;
        
        //  read param index
        //
        tid = stream.readByte();
        slots[threadId].code[i][2 + j * 5 + 1] = tid;
        tid = stream.readByte();
        slots[threadId].code[i][2 + j * 5 + 2] = tid;
        tid = stream.readByte();
        slots[threadId].code[i][2 + j * 5 + 3] = tid;
        tid = stream.readByte();
        slots[threadId].code[i][2 + j * 5 + 4] = tid;
        }
      }
    
    //
    //  tile data has been read
    }

  //  write to string table
  //
  private void writeString(int stringIndex, String value)
    {
    this.stringTables[this.currentSlot][stringIndex] = value;
    }


  //  read script stringTables
  //
  private void readStringTable(int threadId, DataInputStream stream) throws IOException
    {
    //  read stringTables count
    //
    int count = stream.readInt();
    this.stringTables[0] = new String[count];
    
    for(int i = 0; i < count; i++)
      {
      this.stringTables[0][i] = stream.readUTF();
      }
    
    //
    //  constants have been read
    }


  //  read function labels
  //
  private static void readLabels(int threadId, DataInputStream stream) throws IOException
    {
    //  read count
    //
    int count = stream.readInt();
    slots[threadId].counts = new int[count*3];
    slots[threadId].labels = new String[count];
    
    //  read each label
    //
    int value;
    byte words;
    int intarg;
    String label;
    int i;
    for(i = -1; ++i < count;)
      {
      //  read command offset
      //
      value = stream.readInt();
      
      //  read words count
      //
      words = stream.readByte();

      //  read argument
      //
      intarg = stream.readInt();
      
      //  read label
      //
      label = stream.readUTF();
      
      //  write data
      //
      slots[threadId].labels[i] = label;
      
      
      slots[threadId].counts[i*3 + 0] = value;
      slots[threadId].counts[i*3 + 1] = words;
      slots[threadId].counts[i*3 + 2] = intarg;
      }
    
    //
    //  label pairs have been read
    }


  //  read variable names
  //
  private static void readNames(int threadId, DataInputStream stream) throws IOException
    {
    //  read count
    //
    int count = stream.readInt();
    slots[threadId].names = new String[count];
    
    //  read each label
    //
    for(int i = 0; i < count; i++)
      {
      slots[threadId].names[i] = stream.readUTF();
      }
    
    //
    //  variable names have been read
    }

  //  display error of some sort
  //
  private void reportError(byte errorCode)
    {
    System.out.println("VM ERROR: " + errorCode);
    System.out.println("Could not run thread: " + currentSlot);
    System.out.println("==========================================================");
    }


  //  execute all commands for given time
  //
  public final void run(int availableTime)
    {
    //  current code position
    //
    int position;
    long t, roundTime;
    roundTime = sliceStart = Game.currentTime();
    boolean canrun;
    halted = false;
    
    do
      {
      //  check if there are still threads running
      //
      canrun = false;
      for(int i = 0; i < 1; i++)
        {
        if(slots[i].enabled && slots[i].running)
          canrun = true;
        }
      
      if(canrun == false) break;
      
      //  round-robin
      //
      t = Game.currentTime();
      
      
      //
      if(scheduling == ROUND_ROBAN)
        {
        //  the amount of sucessive commands to run in one frame depends on
        //  the amount of time the interpreter has to do that.
        //  if time is out, we go to the next thread
        //
        if(t > sliceStart+slots[currentSlot].endTime || !slots[currentSlot].running)
          {
          do
            {
            currentSlot++;
            
            //  reset to first slot
            //
            if(currentSlot >= 1) currentSlot = 0;
            
            }while(!slots[currentSlot].enabled || !slots[currentSlot].running);
          
          
          //  remember start time
          //
          sliceStart = t;
          }
        }
      
      //  check sleep conditions
      //
      canrun = true;
      if(slots[currentSlot].sleeping)
        {
        // A sleeping slot wakes once the clock reaches its deadline; until then no command runs,
        // but the loop keeps spinning until the time runs out.
        if(t >= slots[currentSlot].startTime)
          {
          slots[currentSlot].sleeping = false;
          }
        else
          canrun = false;
        }
      
      if(canrun == true)
        {  
        //  next command to run
        //
        if((position = this.regs[this.currentSlot*7 + CODE_TP]) < 0)
          {
          this.suspend(this.currentSlot);
          host.onScriptEnd();
          return;
          }
        //  get op code of current command
        //
        int firstarg;
        byte[] opcodes = slots[currentSlot].code[this.regs[this.currentSlot*7 + CODE_TP]];
        
        //  read byte code
        //
        byte opcode = opcodes[0];
        
        //  parse command
        //
        switch (opcode)
          {
          //  assign var1 = var2
          //
          case COP_ASSIGN:
            {
            //  get values
            //
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            byte b2nd = readByteValue(1);
            int i2nd = readIntValue(1);
            
            //  assign type and value
            //
            writeValue(0, b2nd);
            writeAltValue(0, i2nd);
            }
            break;          
          
          
          //  assign var1 += var2
          //
          case COP_ADD:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            int i2nd;
            
            switch(b1st)
              {
              //  int
              case (byte)JTYPE_INT:
                           
                //  get values and operate on them
                //
                i2nd = readIntOperand(1);
                writeAltValue(0, i1st + i2nd);
                
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  string
                case JTYPE_STRING:
                
                String aux1 = readStringOperand(1);
                String aux2 = readStringOperand(0);
                aux1 = aux2 + aux1;
                int stab = readIntValue(0);
                this.writeString(stab, aux1);
                break;
              //  bad type
              //
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            break;
          
          
          //  assign var1 -= var2
          //
          case COP_SUB:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            switch(b1st)
              {
              //  int
              case (byte)JTYPE_INT:
                
                //  get values and operate on them
                //
                writeAltValue(0, i1st - readIntOperand(1));
                
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              //
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;          
          
          
          //  assign var1 *= var2
          //
          case COP_MUL:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            switch(b1st)
              {
              //  int
              case (byte)JTYPE_INT:
                
                //  get values and operate on them
                //
                writeAltValue(0, i1st * readIntOperand(1));
                
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              //
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;          
          
          
          //  assign var1 /= var2
          //
          case COP_DIV:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            switch(b1st)
              {
              //  int
              case (byte)JTYPE_INT:
                
                //  get values and operate on them
                //
                writeAltValue(0, i1st / readIntOperand(1));
                
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              //
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;          
          
          
          //  assign var1 %= var2
          //
          case COP_MOD:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            //  int only, other types are ignored
            //
            if(b1st == JTYPE_INT)
              {
              writeAltValue(0, i1st % readIntOperand(1));
              }
            }
            
            break;          
          
          
          //  assign var1 = -var1
          //
          case COP_INVERS:
            {
            //  get data type
            //
            int b1st;
            b1st = readByteValue(0);
            
            switch(b1st)
              {
              //  number
              case (byte)JTYPE_INT:
                
                //  operate on value
                int i = readIntOperand(0);
                writeAltValue(0, -i);
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;
          
          
          //  assign var1++
          //
          case COP_INC:
            {
            //  get data type
            //
            int b1st;
            b1st = readByteValue(0);
            
            switch(b1st)
              {
              //  number
              case (byte)JTYPE_INT:
                
                //  operate on value
                int i = readIntOperand(0);
                i++;
                writeAltValue(0, i);
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;
          
          
          //  assign var1--
          //
          case COP_DEC:
            {
            //  get data type
            //
            int b1st;
            b1st = readByteValue(0);
            
            switch(b1st)
              {
              //  number
              case (byte)JTYPE_INT:
                
                //  operate on value
                int i = readIntOperand(0);
                i--;
                writeAltValue(0, i);
                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }
            
            break;
          
          
          //  assign var1 &= var2
          //
          case COP_BAND:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            //  get values and operate on them
            //
            writeAltValue(0, i1st & readIntOperand(1));
            }
            
            break;          
          
          
          //  assign var1 |= var2
          //
          case COP_BOR:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            //  get values and operate on them
            //
            writeAltValue(0, i1st | readIntOperand(1));
            }
            
            break;          
          
          
          //  assign var1 ^= var2
          //
          case COP_BXOR:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            //  get values and operate on them
            //
            writeAltValue(0, i1st ^ readIntOperand(1));
            }
            break;
          
          
          //  assign var1 = ~var1
          //
          case COP_BINVERS:
            {
            int i = readIntOperand(0);
            writeAltValue(0, ~i);
            break;
            }
            
            
            
          //  assign var1 <<= var2
          //
          case COP_BSHL:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);
            
            //  get values and operate on them
            //
            writeAltValue(0, i1st << readIntOperand(1));
            }
            
            break;          
          
          
          //  assign var1 >>= var2
          //
          case COP_BSHR:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);

            //  get values and operate on them
            //
            writeAltValue(0, i1st >> readIntOperand(1));
            }

            break;          
          
          
          //  assign var1 = var1 to the power of var2
          //
          case COP_POW:
            {
            byte b1st = readByteValue(0);
            int i1st = readIntValue(0);

            switch(b1st)
              {
              //  int
              case (byte)JTYPE_INT:

                //  get values and operate on them
                //
                writeAltValue(0, powInt(i1st, readIntOperand(1)));

                break;
              case (byte)JTYPE_FLOAT:
                break;
              //  bad type
              //
              default:
                this.reportError(BAD_VM_DATATYPE);
              }
            }

            break;


          //  string var1 = var1 + var2
          //
          case COP_CONCAT:
            {
            byte b1st = readByteValue(0);
            // The concatenation runs when operand 0 is typed as a string, and the result goes back
            // into its string table entry; operand 1 may be a string or an int.
            if(b1st != JTYPE_STRING) break;
            
            int i1st = readIntValue(0);
            String aux1 = lookupString(i1st);
            String aux2 = readStringOperand(1);
            this.writeString(i1st, aux1 + aux2);
            }
            break;


          //  jump var1
          //
          case COP_JUMP:
            {
            int jmp = this.readIntValue(0);
            this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
            break;



          //  if(var1 == var2) jump var3
          //
          case COP_BEQ:
            {
            firstarg = this.readByteValue(0);
            
            int jmp = this.readIntValue(2);
                  
            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                // The string cases below have no break and fall into the float case, which only
                // breaks, so the result is unchanged.
                if (this.readIntOperand(0) == this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                if (this.readStringOperand(0).equals(this.readStringOperand(1))) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          //  if(var1 != var2) jump var3
          //
          case COP_BNE:
            {
            firstarg = this.readByteValue(0);

            int jmp = this.readIntValue(2);

            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                if (this.readIntOperand(0) != this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                if (!this.readStringOperand(0).equals(this.readStringOperand(1))) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          //  if(var1 > var2) jump var3
          //
          case COP_BG:
            {
            firstarg = this.readByteValue(0);

            int jmp = this.readIntValue(2);

            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                if (this.readIntOperand(0) > this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                // Strings are compared by length only, not by content.
                if (this.readStringOperand(0).length() > this.readStringOperand(1).length()) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          //  if(var1 < var2) jump var3
          //
          case COP_BL:
            {
            firstarg = this.readByteValue(0);

            int jmp = this.readIntValue(2);

            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                if (this.readIntOperand(0) < this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                if (this.readStringOperand(0).length() < this.readStringOperand(1).length()) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          //  if(var1 >= var2) jump var3
          //
          case COP_BGE:
            {
            firstarg = this.readByteValue(0);
            
            int jmp = this.readIntValue(2);
                  
            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                if (this.readIntOperand(0) >= this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                if (this.readStringOperand(0).length() >= this.readStringOperand(1).length()) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          //  if(var1 <= var2) jump var3
          //
          case COP_BLE:
            {
            firstarg = this.readByteValue(0);

            int jmp = this.readIntValue(2);

            boolean nojump = true;
            switch (firstarg)
              {
              case JTYPE_INT:
                if (this.readIntOperand(0) <= this.readIntOperand(1)) nojump = false;
                break;
                case JTYPE_STRING:
                if (this.readStringOperand(0).length() <= this.readStringOperand(1).length()) nojump = false;
                case JTYPE_FLOAT:
              break;
              }
              if (!nojump) this.regs[this.currentSlot*7 + CODE_TP] = jmp;
            }
          break;
            
            
          // push number
          //
          case COP_PUSH:
            {
            //  read data type
            //
            int datatype = this.readByteValue(0);
            
            //  read data number
            //
            int number = readIntValue(0);
            
            //  save the data on stack
            //
            this.pushPair(this.currentSlot, datatype, number);
            }
          
            break;
         
          
          //  pop data off stack
          //
          case COP_POP:
            {
            //  check for stack errors
            //
            
            if(this.regs[this.currentSlot*7 + STACK_PTR] <= this.regs[this.currentSlot*7 + STACK_TOP]-2)
              {
              this.popped[this.currentSlot][0] = slots[this.currentSlot].scores[this.regs[this.currentSlot*7 + STACK_TOP]-1];
              this.popped[this.currentSlot][1] = slots[this.currentSlot].scores[this.regs[this.currentSlot*7 + STACK_TOP]-2];
  
              this.regs[this.currentSlot*7 + STACK_TOP] -= 2;
              }
              
            //  the stack is empty
            //
            else
              {
              this.reportError(BAD_VM_STACK);
              break;
              }
            
            this.writeValue(0, this.popped[this.currentSlot][0]);
            this.writeAltValue(0, this.popped[this.currentSlot][1]);
            }
          
            break;
  
          
          //  call custom function
          //
          case COP_CALL:
            
            //  get function index
            //
            int findex = this.readIntValue(0);
            
            this.callFunction(this.currentSlot, findex);
            
            break;

          
          //  return from function
          //
          case COP_RET:
            
            // Returning from the entry function, which no call entered, ends the script: the code
            // pointer becomes -1, which run treats as the end and reports to the host.
            if(this.regs[this.currentSlot*7 + CALL_STACK_TP] < 1)
              {
              this.halted = true;
              this.regs[this.currentSlot*7 + CODE_TP] = -1;
              break;
              }
            findex = this.callStack[this.currentSlot][--this.regs[this.currentSlot*7 + CALL_STACK_TP]];
            
            int argc = slots[this.currentSlot].counts[findex*3 + 2];
            // The frame below STACK_TOP holds locals (argc pairs) and then the return-address
            // pair, so the return address sits argc*2+2 slots down; its value half is the lower of
            // the two cells pushed by pushPair.
            int retAddress = slots[this.currentSlot].scores[this.regs[this.currentSlot*7+STACK_TOP]-((argc<<1)+2)];
            
            this.regs[this.currentSlot*7 + CODE_TP] = retAddress;

            //  drop locals, words and return address
            //
            argc += slots[this.currentSlot].counts[findex*3 + 1];
            argc += 1;

            // Each stack entry is a type/value pair, so the count of entries is doubled to get
            // cells; e.g. argc 2 and words 3 give (2+3+1)*2 = 12 cells dropped.
            argc <<= 1;

            this.regs[this.currentSlot*7 + STACK_TOP] -= argc;
            this.regs[this.currentSlot*7 + STACK_PTR] = this.regs[this.currentSlot*7 + STACK_TOP];
            break;

            
          //  handle command by external handlers
          //
          case COP_COMMAND:
            
            //  get command name
            //
            firstarg = this.readOperandIndex(0);
            
            //  find out which object wants to handle that command
            //
            this.requestedName = slots[this.currentSlot].names[firstarg];
  
            for (int i = 0; i < symbolCount; i++)
              {
              this.candidateName = symbols[i].text;
              // A handler matches on the upper-cased name and on ownerSlot being either this slot
              // or -1, which means any slot.
              if (this.requestedName.equals(this.candidateName) && ((symbols[i].ownerSlot == this.currentSlot) || (symbols[i].ownerSlot == -1)))
                {
                symbols[i].execute(this.currentSlot);
                break;
                }
              }
            break;

            
          //  sleep for msec miliseconds
          //
          case COP_SLEEP:
            //  get delay length
            //
            if(!slots[this.currentSlot].sleeping)
              {
              firstarg = this.readIntValue(0);
              
              // The sleep deadline uses the operand's value as milliseconds; the flag marks the
              // slot as sleeping until that time.
              slots[this.currentSlot].startTime = Game.currentTime() + (long)firstarg;
              slots[this.currentSlot].sleeping = true;
              }
            break;            
          
            
          //  suspend script until external script wakes it
          //
          case COP_SUSPEND:
            
            this.readIntValue(0);
            
            //  suspend the thread
            //
            slots[this.currentSlot].running = false;
            break;          
  
          default:
            break;
          }
        //  move current position forward if pointer was not pointed "back"
        //
        if (position == this.regs[this.currentSlot*7 + CODE_TP]) this.regs[this.currentSlot*7 + CODE_TP]++;
        }
      
      //  check if there is enough time for another command to execute
      //
      }while((t <= roundTime + availableTime)&!halted);

    }


  //  mark thread to run
  //
  public final void activate(int threadID)
    {
    if(this.isValidSlot(threadID) == 0) return;
    
    
    //  mark thread as active / runnable
    //
    slots[threadID].running = true;
    
    //  new running thread
    //
    this.currentSlot = threadID;
    
    
    //  reset thread time frame
    //
    sliceStart = Game.currentTime();
    }




  //  stop running script
  //
  public final void suspend(int threadID)
    {
    if(this.isValidSlot(threadID) == 0) return;
    slots[threadID].running = false;
    
    return;
    }

  //  check if thread is running
  //
  public static boolean isRunning(int threadID)
    {
    if(threadID > slots.length-1) return false;
    
    if(slots[threadID].running) return true;
    return false;
    }

  //  stop script for given time period
  //
  public final void delay(int threadID, int msecs)
    {
    if(this.isValidSlot(threadID) == 0) return;
    slots[threadID].sleeping = true;
    slots[threadID].startTime = (long)Game.currentTime() + (long)msecs;
    return;
    }
  
  
  //  write integer to location described by operand 0
  //
  private final void writeValue(int operandId, int value)
    {
    int location;
    byte operand;
    
    // writeValue stores the type half of a pair (even cell for globals) and writeAltValue stores
    // the value half, so an assignment must call both.
    if((operand = this.readOperandKind(0)) == JTYPE_VAR)
      {
      //  * simple variable *
      //
      
      //  get absolute index of value
      //
      location = this.resolveIndex(this.readOperandIndex(0), true);
      
      //  write value
      //
      slots[currentSlot].scores[location] = value;
      }
    else if(operand == JTYPE_VAR_AT_VAR)
      {
      //  * array reference *
      //  [variable]
      //
      
      //  get array start
      //
      location = this.resolveIndex(this.readIndirectOperand(0), true);
      
      //  write value
      //
      slots[currentSlot].scores[location] = value;
      }
    else if(operand == JTYPE_ALT_RETVAL)
      {
      // A return-value target keeps the type in temps rather than in scores.
      this.temps[this.currentSlot][0] = value;
      }
    return;
    }


  //  write integer to location described by operand 0
  //
  private final void writeAltValue(int operandId, int value)
    {
    int location;
    byte operand;
    
    if((operand = this.readOperandKind(0)) == JTYPE_VAR)
      {
      //  * simple variable *
      //
      
      //  get absolute index of value
      //
      location = this.resolveIndex(this.readOperandIndex(0), false);
      
      //  write value
      //
      slots[currentSlot].scores[location] = value;
      }
    else if(operand == JTYPE_VAR_AT_VAR)
      {
      //  * array reference *
      //  [variable]
      //
      
      //  get array start
      //
      location = this.resolveIndex(this.readIndirectOperand(0), false);
      
      //  write value
      //
      slots[currentSlot].scores[location] = value;
      }
    else if(operand == JTYPE_ALT_RETVAL)
      {
      this.temps[this.currentSlot][1] = value;
      }
    return;
    }


  //  read operand
  //
  private int readIntOperand(int operandId)
    {
    if(Game.isAborted()) return 0;
    int result;
    byte b1st;
    
    b1st = readByteValue(operandId);
    
    switch(b1st)
      {
      case (byte)JTYPE_INT:
        //  get value
        //
        result = readIntValue(operandId);
        break;
        case JTYPE_STRING:
        //  get string
        //
        String s1 = this.lookupString(this.readIntValue(operandId));
        //  try to convert to int; text that is no number gives 0, as a bad type does
        //
        try
          {
          result = Integer.parseInt(s1);
          }
        catch (NumberFormatException ex)
          {
          reportError(BAD_VM_DATATYPE2);
          result = 0;
          }
        break;
      default:
          reportError(BAD_VM_DATATYPE2);
          result = 0;
        break;
      }
    
    return result;
    }


  //  read operand
  //
  private String readStringOperand(int operandId)
    {
    String result;
    byte b1st;
    
    b1st = readByteValue(operandId);
    
    switch(b1st)
      {
      case (byte)JTYPE_INT:
        //  get value
        //
        result = String.valueOf(readIntValue(operandId));
        break;
      case JTYPE_STRING:
        //  get string
        //
        result = lookupString(readIntValue(operandId));
        break;
      default:
        reportError(BAD_VM_DATATYPE2);
        result = "";
        break;
      }
    
    return result;
    }


  //  get operand type (NUMBER, VARIABLE, INDIRECT_VAR)
  //
  private byte readOperandKind(int operandId)
    {
    int top = this.regs[this.currentSlot*7 + CODE_TP];
    
    //  return first byte of each param field
    //
    return slots[currentSlot].code[top][2 + operandId * 5];
    }


  //  get operand/reference index
  //
  private int readOperandIndex(int operandId)
    {
    int top = this.regs[this.currentSlot*7 + CODE_TP];
    
    //  return the value after the type byte of each param field
    return ArrayUtils.readInt(slots[currentSlot].code[top], 2 + operandId * 5 + 1);
    }


  //  get significant array index
  //
  private int resolveIndex(int loc, boolean minus)
    {
    int absolute;
    
    if(loc < 0)
      {
      // Negative locations address the frame below STACK_PTR; -1 maps to offsets 1 (type) and 2
      // (value), -2 to 3 and 4, so the type cell always sits one above its value.
      if(minus) absolute = 2 * Math.abs(loc) - 1;
      else absolute = 2 * Math.abs(loc);
      
      return this.regs[this.currentSlot*7 + STACK_PTR] - absolute;
      }
    // Non-negative locations address globals from the bottom of scores: location n keeps its type
    // at 2n and its value at 2n+1, e.g. 3 gives cells 6 and 7.
    if(minus) absolute = 2 * Math.abs(loc);
    else absolute = 2 * Math.abs(loc) + 1;
    
    return absolute;
    }


  //  get indirect operand index
  //    [variable+variable]
  //
  private int readIndirectOperand(int operandId)
    {
    int top = this.regs[this.currentSlot*7 + CODE_TP];
    
    //  get disposition
    //
    short base = ArrayUtils.readShort(slots[currentSlot].code[top], 2  + operandId * 5 + 1);
    int absolute = this.resolveIndex(ArrayUtils.readShort(slots[currentSlot].code[top], 2  + operandId * 5 + 3), false);
    
    //  get value of passed array index
    //
    int val = slots[currentSlot].scores[absolute];
    
    //  check if index is valid
    //
    if(val < 0)
      {
      this.reportError(BAD_VM_INDEX);
      }
    
    //  return
    //
    if(base < 0) return base - val;
    return base + val;
    }
  
  
  //  extract int/var value
  //
  private int readIntValue(int operandId)
    {
    if(Game.isStopped()) return 0;
    
    int aux;
    byte operand;
    if((operand = this.readOperandKind(operandId)) == JTYPE_VAR)
      {
      //  * simple variable *
      //
      
      //  get absolute index of value
      //
      aux = this.resolveIndex(this.readOperandIndex(operandId), false);
      
      return slots[currentSlot].scores[aux];
      }
    else if(operand == JTYPE_VAR_AT_VAR)
      {
      //  * array reference *
      //  [variable]
      //
      
      //  get array start
      //
      aux = this.resolveIndex(this.readIndirectOperand(operandId), false);
      
      return slots[currentSlot].scores[aux];
      }
    else if(operand == JTYPE_ALT_RETVAL)
      {
      // The alternate return value is the one passed by setReturn and held in temps; index 0 is
      // its type and index 1 its value.
      return this.temps[this.currentSlot][1];
      }
    
    //  extract number
    //
    return this.readOperandIndex(operandId);
    }


  //  extract byte/var value
  //
  private byte readByteValue(int operandId)
    {
    int aux;
    byte operand;
    if((operand = this.readOperandKind(operandId)) == JTYPE_VAR)
      {
      //  * simple variable *
      //
      
      //  get absolute index of value
      //
      aux = this.resolveIndex(this.readOperandIndex(operandId), true);
      
      return (byte)slots[currentSlot].scores[aux];
      }
    else if(operand == JTYPE_VAR_AT_VAR)
      {
      //  * array reference *
      //  [variable]
      //
      
      //  get array start
      //
      aux = this.resolveIndex(this.readIndirectOperand(operandId), true);
      
      return (byte)slots[currentSlot].scores[aux];
      }
    else if(operand == JTYPE_ALT_RETVAL)
      {
      return (byte)this.temps[this.currentSlot][0];
      }
    
    //  extract number
    //
    return operand;
    }


  //  get string from string table
  //
  private String lookupString(int stringIndex)
    {
    return this.stringTables[this.currentSlot][stringIndex];
    }


  //  push two arguments on stack
  //
  private void pushPair(int tid, int first, int second)
    {
    // The +2 check keeps both cells of the pair inside scores; when it fails nothing is pushed and
    // the stack top stays as it was.
    if(this.regs[tid*7 + STACK_TOP]+2 >= slots[tid].scores.length)
      {
      this.reportError(BAD_VM_MEMORY);
      return;
      }
    
    // The value is stored first and the type above it, matching the negative-location layout in
    // resolveIndex and the reads in the COP_POP case.
    slots[tid].scores[this.regs[tid*7 + STACK_TOP]] = second;
    this.regs[tid*7 + STACK_TOP] += 1;
    
    slots[tid].scores[this.regs[tid*7 + STACK_TOP]] = first;
    this.regs[tid*7 + STACK_TOP] += 1;
    
    return;
    }


  //  reserve stack space
  //
  private void reserveStack(int tid, int argumentsWords)
    {
    this.regs[tid*7 + STACK_TOP] += argumentsWords;
    
    if(this.regs[tid*7 + STACK_TOP] >= slots[tid].scores.length)
      {
      this.reportError(BAD_VM_MEMORY);
      }
    
    //  set pointer
    //
    this.regs[tid*7 + STACK_PTR] = this.regs[tid*7 + STACK_TOP];
    }


  //  call custom function
  //
  private void callFunction(int threadID, int number)
    {
    //  get function's address
    //
    int address = slots[threadID].counts[number*3 + 0];
    
    //  save return address on stack
    //
    this.pushPair(this.currentSlot, JTYPE_INT, ++this.regs[this.currentSlot*7 + CODE_TP]);
    
    //  reserve local variables
    //
    this.reserveStack(this.currentSlot, slots[threadID].counts[number*3+2] << 1);
    
    //  remember function number for return
    //
    this.callStack[this.currentSlot][this.regs[this.currentSlot*7 + CALL_STACK_TP]] = (short)number;
    ++this.regs[this.currentSlot*7 + CALL_STACK_TP];
    
    // The function's start offset comes from the first value in its label row.
    this.regs[this.currentSlot*7 + CODE_TP] = address;
  
    return;
    }


  //  check if this thread is valid
  //
  private byte isValidSlot(int tid)
    {
    byte valid = 0;
    
    if(tid >= 0)
      {
      if(tid < 1)
        {
        valid = 1;
        }
      }
    
    if(valid == 1)
      {
      if(!slots[tid].enabled)
        valid = 0;
      }
    
    return valid;
    }

  //  start executing of function
  //
  public final void invokeByName(int tid, String fname)
    {
    int findex = -1;
    
    //  check if given slot is valid
    //
    if(this.isValidSlot(tid) == 0) return;
    
    //  uppercase the name
    //
    fname = fname.toUpperCase();
    
    //  find function index
    //
    for(int i = 0; i < slots[tid].labels.length; i++)
      {
      if(fname.equals(slots[tid].labels[i]))
        {
        findex = i;
        break;
        }
      }
    
    //  function not found
    //
    if(findex == -1) return;
    
    this.callFunction(tid, findex);
    
    return;
    }



  //  bind each keyword to a free handler
  //
  public final void indexSymbols()
    {
    
    String word;
    int command;

    for (int i = 0; i < symbolCount; i++)
      {
      word = CommandExecutor.keyNames[i];
        // Each keyword takes the first handler still inactive; the inner break makes sure a
        // keyword binds only once.
        for (int j = 0; j < symbolCount; j++)
          if (!symbols[j].active)
            {
            symbols[j].ownerSlot = -1;
            symbols[j].text = word.toUpperCase();
            
            //  find keyword position, ignoring case
            //
            String upper = word.toUpperCase();
            command = -1;
            if (CommandExecutor.keyNames != null)
              {
              for (int k = 0; k < CommandExecutor.keyNames.length; k++)
                {
                if (upper.equals(CommandExecutor.keyNames[k].toUpperCase()))
                  {
                  command = k;
                  break;
                  }
                }
              }
            symbols[j].state = command;
            symbols[j].active = true;

            break;
            }
      }
    return;
    }

  //  read integer argument
  //
  public final int getIntArg(int tid, int id)
    {
    // The number of pairs between STACK_PTR and STACK_TOP is the argument count; the check only
    // reports, and the read still goes ahead.
    int given = (this.regs[tid*7 + STACK_TOP] - this.regs[tid*7 + STACK_PTR]) / 2;
    if(id >= given) this.reportError(BAD_VM_ARGCOUNT);
    
    // Arguments are read upward from STACK_PTR, two cells each: the type is in the odd cell and
    // the value below it, so argument 1 uses cells ptr+3 and ptr+2.
    int value = slots[tid].scores[this.regs[tid*7 + STACK_PTR] + (id << 1) + 1];
    int rawValue = slots[tid].scores[(this.regs[tid*7 + STACK_PTR] + (id << 1))];
    
    switch(value)
      {
      case JTYPE_INT:
        value = rawValue;
        break;
        case JTYPE_STRING:
          {
          String s = this.stringTables[tid][rawValue];
          // String arguments are parsed as integers, so text that is not a number throws
          // NumberFormatException.
          value = Integer.parseInt(s);
          s = null;
          }
        break;
      case JTYPE_FLOAT:
        value = 0;
        break;
      default:
        value = 0;
        break;
      }
    
    return value;
    }


  //  read string argument
  //
  public final String getStringArg(int tid, int id)
    {
    int given = (this.regs[tid*7 + STACK_TOP] - this.regs[tid*7 + STACK_PTR]) / 2; 
    if(id >= given) this.reportError(BAD_VM_ARGCOUNT);
    
    int value = slots[tid].scores[this.regs[tid*7 + STACK_PTR] + (id << 1) + 1];
    int rawValue = slots[tid].scores[(this.regs[tid*7 + STACK_PTR] + (id << 1))];
    
    String str;
    
    switch(value)
      {
      case JTYPE_INT:
        str = String.valueOf(rawValue);
        break;
        case JTYPE_STRING:
          str = this.stringTables[tid][rawValue];
        break;
      case JTYPE_FLOAT:
        str = "";
        break;
      default:
        str = "";
        break;
      }
    
    return str;
    }

  
  //  pop arguments off stack
  //
  public final void discardArgs(int slotic, int argsCount)
    {
    int total = argsCount << 1;
    this.regs[slotic*7 + STACK_TOP] -= total;
    return;
    }

  
  //  pass return value to call stack
  //
  public final void setReturn(int slotic, int argsCount, int value)
    {
    discardArgs(slotic, argsCount);
    
    // The return value is always typed as an int (type 0), which the return-value operand then
    // gives back.
    temps[slotic][0] = 0;
    temps[slotic][1] = value;
    
    return;
    }

 //  integer power by repeated multiplication
 //
 private static int powInt(int a, int b)
  {
    int e=1;
    // a multiplied by itself b times; e.g. powInt(2,3) gives 2*2*2 = 8, and powInt(2,0) gives 1.
    for (int i = -1; ++i < b;) e *= a;
    return e;
  }

  }
