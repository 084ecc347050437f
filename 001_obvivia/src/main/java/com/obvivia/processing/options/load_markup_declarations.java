/*
 * Merges the markup declarations carried in an incoming comment with those stored earlier for the
 * same component under a parent entity, and saves the merged text as a new raw-material blob.
 * fireProcessingOption collapses whitespace in both texts, then runs
 * GetDeclarationContentListFromString for ENTITY, ELEMENT, ATTLIST and NOTATION in that order.
 * Each of those passes cuts its matches out, so the later passes and the processing-instruction,
 * comment and parameter-entity scans see only the residue. mergeDeclarations tags every name as
 * unchanged, changed or new by comparing old and new lists, and the build methods write each
 * status group under its own header comment. The result either replaces the raw id of the existing
 * entity row or becomes a new raw material with a new entity row under the parent.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaRawMaterial;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.CharSetUtilities;
import com.obvivia.utilities.DataUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Comment;

/**
 * Holds no instance fields of its own; all working data lives in locals and in the nested types,
 * and the status codes are static.
 */
public class load_markup_declarations extends BaseOption{
	
	/**
	 * Status codes stored in DeclarationContent's status flag by mergeDeclarations and the comment
	 * scan; the count and build methods select entries by exact match against them, and the
	 * default flag 0 matches none.
	 */
	private static int STATUS_NEW = 1;
	private static int STATUS_CHANGED = 2;
	private static int STATUS_DELETED = 3;
	private static int STATUS_UNCHANGED = 4;
	
	/**
	 * Return type of GetDeclarationContentListFromString: the declarations found, plus the input
	 * with those declarations cut out, which the caller feeds into the pass for the next keyword.
	 */
	class VectorWithInputString{
	    private Vector list;
        private String input;
        
        public VectorWithInputString(Vector list, String input){
           this.list = list; 
           this.input = input;
        }
        
        public Vector GetList(){
            return list;
        }
        
        public String GetInput(){
            return input;
        }
	}
	
	/**
	 * One parsed declaration, processing instruction, comment or parameter-entity reference; which
	 * fields are filled depends on the scan that created it.
	 */
	class DeclarationContent{
        /**
         * For declarations, the word after the keyword, with a leading '% ' kept for parameter
         * entities; for PIs and comments, the whole body; for parameter references, the text from
         * '%' up to but not including ';'.
         */
        private String name = null;
        /**
         * Raw value text, including its surrounding quotes when quoted, or the text up to but not
         * including '>' when unquoted; stays null for PIs, comments and parameter references.
         */
        private String value = null; 
        /**
         * Text that followed the declaration up to the next '<', written back after the
         * declaration by buildDeclarationText.
         */
        private String entityCall = null;
        /**
         * Stays 0 until mergeDeclarations or the comment scan assigns one of the status codes.
         */
        private int statusFlag = 0;
        
        public DeclarationContent(){
            ;
        }
        
        public String GetEntityCall(){
            return entityCall;
        }
        public void SetEntityCall(String call){
            entityCall = call;
        }
        
        public String GetName(){
            return name;
        }
        public void SetName(String name){
            this.name = name;
        }
        
        public int GetStatusFlag(){
            return statusFlag;
        }
        public void SetStatusFlag(int statusFlag){
            this.statusFlag = statusFlag;
        }
        
        public String GetValue(){
            return value;
        }
        public void SetValue(String value){
            this.value = value;
        }
    }
	
	public void fireProcessingOption(ProcessingOptionData oData) throws ObviviaOptionNotFoundException {
		
		// Both checks come from the base class and run before any parameter is read.
		CheckOptionEventSupport("load_markup_declarations", "load_entity_post", oData);
		CheckOptionParameters("load_markup_declarations", oData, 21);
		
		// check if a parent prod entity exists -- if not, return
		double primaryEntityId = DataUtilities.getPrimaryEntityId(oData.getElement()); 
		// A non-positive primary id means there is no parent to attach declarations to, so the
		// option returns without doing anything.
		if (primaryEntityId > 0){
			
			// 'component' must be present and non-empty; otherwise the option fails with an
			// explicit message.
			String rridString = oData.getProcessintOption().getParameters().getParameterValueString("component");
			if (rridString == null || rridString.length()<1)
			{
				throw new ObviviaOptionNotFoundException("The load_markup_declarations Processing Option could not run. The 'component' processing option argument is not set properly!");
			}
		
			// This parse sits outside the try block, so a non-numeric 'component' value surfaces
			// as a NumberFormatException rather than being wrapped in the option exception.
			double rrid = Double.parseDouble(rridString);
			if (rrid > 0)
			{
				//check the rrid
				ObviviaComponent component = oData.getLoadView().getEditView().getMappedItem(new Double(rrid));
				// The 'component' value is a rule-relation id; when it maps to no component in the
				// edit view, the option does nothing.
				if (component != null)
				{
					try{
						Comment entityComment = oData.getDataService().getMarkupDeclarations();
						// Without a markup-declaration comment from the data service there is
						// nothing to merge, so nothing is written.
						if (entityComment != null)
						{

								// markup declaration comment text
								String rawDeclarations = entityComment.getText() ;
								
								// all whitespace -> single space
								String cleanDeclarations = cleanUpWhiteSpace(rawDeclarations);
								
								//detect entities
								VectorWithInputString vwsi = GetDeclarationContentListFromString("<!ENTITY", cleanDeclarations);
								Vector newEntityDeclarations = vwsi.GetList();
								
								//detect elements
								vwsi = GetDeclarationContentListFromString("<!ELEMENT", vwsi.GetInput());
                                // Each pass scans the residue from the previous one, so the order
                                // ENTITY, ELEMENT, ATTLIST, NOTATION decides which text every
                                // later scan still sees.
                                Vector newElementDeclarations = vwsi.GetList();
                                
                                //detect attlist
                                vwsi = GetDeclarationContentListFromString("<!ATTLIST", vwsi.GetInput());
                                Vector newAttListDeclarations = vwsi.GetList();
                                
                                //detect notation
                                vwsi = GetDeclarationContentListFromString("<!NOTATION", vwsi.GetInput());
                                Vector newNotationDeclarations = vwsi.GetList();
                                
                                //detect processing instructions
                                Vector newPIDeclarations = GetPIContentListFromString(vwsi.GetInput());
                                // The PI scan cuts nothing out, so the PI, comment and
                                // parameter-entity scans all read the same residue left after the
                                // NOTATION pass.
                                Vector newComments = getCommentContentListFromString(vwsi.GetInput());
                                //detect parameter entities
                                Vector newParameterEntities = GetEntityParameterListFromString(vwsi.GetInput());
                                
                                // 'always' skips the stored declarations entirely; 'primary' does
                                // so only when the element is itself the primary entity; any other
                                // value, or none, keeps the merge with stored text.
                                String overwrite = oData.getProcessintOption().getParameters().getParameterValueString("overwrite");
                                boolean doFullOverwrite = false;
                                if (overwrite != null && overwrite.length() > 0){
                                	if (overwrite.equalsIgnoreCase("always")){
                                        doFullOverwrite = true;
                                    }
                                    if (overwrite.equalsIgnoreCase("primary")){
                                    	// The element's own entity id comes back as a Double and
                                    	// is compared by value with the primary id.
                                    	if ( primaryEntityId == DataUtilities.getEntityId(oData.getElement()).doubleValue()){
                                    		doFullOverwrite = true;
                                    	}
                                    }
                                }
                                //get any EXISTING declarations for this component under the parent.
                                // select  from prod_entity where parent_entity_id = primaryEntityId and relation_rule = rrid
                                double rawId = 0;
                                double entityId = 0;
                                // Finds the existing row for this component under the parent; only
                                // the first row is read, and with no row both ids stay 0, which
                                // later selects the create-new branch. The double rrid is appended
                                // in Java's double form, so 12 becomes '12.0'.
                                String sql = new StringBuffer("SELECT raw_id, entity_id FROM prod_entity WHERE rule_relation_id = ").
                    							append(rrid).append(" AND parent_entity_id = ").append(primaryEntityId).toString();

                    			Statement select = oData.getConnection().createStatement();
                    			ResultSet rs = select.executeQuery(sql);
                    			if(rs.next()){
                    				rawId = rs.getDouble("raw_id");
                    				entityId = rs.getDouble("entity_id");
                    			}
                    			rs.close();
                    			select.close();
                    			
                                // Empty old text makes every old list empty, so every incoming
                                // entry is tagged new by the merge.
                                String cleanOldDeclarations = new String("");
                                //if there is an oldRawId, and we are NOT doing a full overwrite
                                //if an old version of this raw_material exists, get its declarations
                                if (rawId > 0 && !doFullOverwrite){
                                	byte[] bytesOld = null ; 
                            		ObviviaEntityFactory vef = 
                            			new ObviviaEntityFactory(oData.getConnection());
                            		if (vef != null) { 
                            			ObviviaEntity entity = new ObviviaEntity();
                            			entity.setRawClass(ObviviaRawClass.MULTIMEDIA);
                            			entity.setRawID(new Double(rawId));
                            			// The lookup entity carries only the raw class and raw id
                            			// the factory needs to fetch the stored blob.
                            			bytesOld = vef.getMultimediaData(entity);
                            		} 
                            		if ( bytesOld != null && bytesOld.length > 0 ){
                            			// Old text goes through the same whitespace cleanup as the
                            			// incoming text, so values compare equal when only their
                            			// spacing differed.
                            			String oldDeclares = readDeclarationBytes(bytesOld);
                    			    	cleanOldDeclarations = cleanUpWhiteSpace(oldDeclares);
                            		}
                                }
                                
                                //detect entities
                                vwsi = GetDeclarationContentListFromString("<!ENTITY", cleanOldDeclarations);
                                Vector oldEntityDeclarations = vwsi.GetList();
                                //detect elements
                                vwsi = GetDeclarationContentListFromString("<!ELEMENT", vwsi.GetInput());
                                Vector oldElementDeclarations = vwsi.GetList();
                                //detect attlist
                                vwsi = GetDeclarationContentListFromString("<!ATTLIST", vwsi.GetInput());
                                Vector oldAttListDeclarations = vwsi.GetList();
                                //detect notation
                                vwsi = GetDeclarationContentListFromString("<!NOTATION", vwsi.GetInput());
                                Vector oldNotationDeclarations = vwsi.GetList();
                                //detect processing instructions
                                Vector oldPIDeclarations = GetPIContentListFromString(vwsi.GetInput());
                                //detect parameter entities
                                Vector oldParameterEntities = GetEntityParameterListFromString(vwsi.GetInput());
                                
                                
                                
                                //NOW create a new Vector for the new merged comment
                                Vector modEntityDeclarations = new Vector();
                                Vector modElementDeclarations = new Vector();
                                Vector modAttListDeclarations = new Vector();
                                Vector modNotationDeclarations = new Vector();
                                Vector modPIDeclarations = new Vector();
                                Vector modParameterEntities = new Vector();
                                //merge into this
                                modEntityDeclarations = mergeDeclarations(oldEntityDeclarations, newEntityDeclarations, modEntityDeclarations);
                                modElementDeclarations = mergeDeclarations(oldElementDeclarations, newElementDeclarations, modElementDeclarations);
                                modAttListDeclarations = mergeDeclarations(oldAttListDeclarations, newAttListDeclarations, modAttListDeclarations);
                                modNotationDeclarations = mergeDeclarations(oldNotationDeclarations, newNotationDeclarations, modNotationDeclarations);
                                modPIDeclarations = mergeDeclarations(oldPIDeclarations, newPIDeclarations, modPIDeclarations);
                                modParameterEntities = mergeDeclarations(oldParameterEntities, newParameterEntities, modParameterEntities);
                                
                                //build the merged declarations text, grouped by status
                                StringBuffer revisedDeclares = new StringBuffer();
                                // Parameter-entity references have no value, so mergeDeclarations
                                // never marks them changed; they count toward the unchanged and
                                // new totals only.
                                int countUnchanged = 
                                	countWithStatus(STATUS_UNCHANGED, modEntityDeclarations) + 
                                	countWithStatus(STATUS_UNCHANGED, modElementDeclarations) + 
                                	countWithStatus(STATUS_UNCHANGED, modAttListDeclarations) + 
                                	countWithStatus(STATUS_UNCHANGED, modNotationDeclarations) +
                                	countWithStatus(STATUS_UNCHANGED, modPIDeclarations) +
                                	countWithStatus(STATUS_UNCHANGED, modParameterEntities);
                                // Shared notice placed after each group header, naming the
                                // component's alias.
                                String howToDelete = new StringBuffer("<!-- To delete Markup Declarations, either update the ")
                                	.append(component.getAliasName())
                                	.append(" in Obvivia OR use the 'overwrite' Argument for the 'load_markup_declarations' Processing Option... -->\r\n").toString();
                                // Sections are written in a fixed order of retained, changed, then
                                // added; a section with no entries is left out together with its
                                // header, and each header records the loading user and the data
                                // service's create date.
                                if (countUnchanged > 0){
                                	revisedDeclares.append(new StringBuffer("<!-- Obvivia Load Engine: The following Markup Declaration(s) were automatically retained during the Load performed by ")
                                						.append(oData.getDataService().getUserName()).append(" on ")
                                						.append(oData.getDataService().getCreateDate().toString()).append("-->\r\n")
                                						.toString());
                                	revisedDeclares.append(howToDelete);
                                	revisedDeclares.append(buildDeclarationText("ENTITY", STATUS_UNCHANGED, modEntityDeclarations));
                                	revisedDeclares.append(buildDeclarationText("ELEMENT", STATUS_UNCHANGED, modElementDeclarations));
                                	revisedDeclares.append(buildDeclarationText("ATTLIST", STATUS_UNCHANGED, modAttListDeclarations));
                                	revisedDeclares.append(buildDeclarationText("NOTATION", STATUS_UNCHANGED, modNotationDeclarations));
                                	revisedDeclares.append(buildPIList(STATUS_UNCHANGED, modPIDeclarations));
                                	// A blank line separates this section from the next.
                                	revisedDeclares.append("\r\n");
                                }
                                int countChanged = 
                                	countWithStatus(STATUS_CHANGED, modEntityDeclarations) + 
                                	countWithStatus(STATUS_CHANGED, modElementDeclarations) + 
                                	countWithStatus(STATUS_CHANGED, modAttListDeclarations) + 
                                	countWithStatus(STATUS_CHANGED, modNotationDeclarations) +
                                	countWithStatus(STATUS_CHANGED, modPIDeclarations);
                                // Changed entries carry the new value but keep the entity call
                                // read from the stored text.
                                if (countChanged > 0){
                                    revisedDeclares.append(new StringBuffer("<!-- Obvivia Load Engine: The following Markup Declaration(s) were automatically changed during the Load performed by ")
                                    	.append(oData.getDataService().getUserName()).append(" on ")
                                    	.append(oData.getDataService().getCreateDate().toString()).append("-->\r\n").toString());
                                    revisedDeclares.append(howToDelete);
                                    revisedDeclares.append(buildDeclarationText("ENTITY", STATUS_CHANGED, modEntityDeclarations));
                                    revisedDeclares.append(buildDeclarationText("ELEMENT", STATUS_CHANGED, modElementDeclarations));
                                    revisedDeclares.append(buildDeclarationText("ATTLIST", STATUS_CHANGED, modAttListDeclarations));
                                    revisedDeclares.append(buildDeclarationText("NOTATION", STATUS_CHANGED, modNotationDeclarations));
                                    revisedDeclares.append(buildPIList(STATUS_CHANGED, modPIDeclarations));
                                    revisedDeclares.append(buildParameterEntityNames(STATUS_NEW, modParameterEntities));
                                    revisedDeclares.append("\r\n");
                                }
                                int countNew = 
                                	countWithStatus(STATUS_NEW, modEntityDeclarations) + 
                                	countWithStatus(STATUS_NEW, modElementDeclarations) + 
                                	countWithStatus(STATUS_NEW, modAttListDeclarations) + 
                                	countWithStatus(STATUS_NEW, modNotationDeclarations) +
                                	countWithStatus(STATUS_NEW, modPIDeclarations) +
                                	countWithStatus(STATUS_NEW, modParameterEntities);
                                // After a full overwrite every incoming declaration lands in this
                                // section.
                                if (countNew > 0){
                                    revisedDeclares.append(new StringBuffer("<!-- Obvivia Load Engine: The following Markup Declaration(s) were automatically added during the Load performed by ")
                                    	.append(oData.getDataService().getUserName()).append(" on ")
                                    	.append(oData.getDataService().getCreateDate().toString()).append("-->\r\n").toString());
                                    revisedDeclares.append(howToDelete);
                                    revisedDeclares.append(buildDeclarationText("ENTITY", STATUS_NEW, modEntityDeclarations));
                                    revisedDeclares.append(buildDeclarationText("ELEMENT", STATUS_NEW, modElementDeclarations));
                                    revisedDeclares.append(buildDeclarationText("ATTLIST", STATUS_NEW, modAttListDeclarations));
                                    revisedDeclares.append(buildDeclarationText("NOTATION", STATUS_NEW, modNotationDeclarations));
                                    revisedDeclares.append(buildPIList(STATUS_NEW, modPIDeclarations));
                                }
                                // Comments from the incoming text are tagged new by their scan and
                                // are appended after all sections with no header of their own.
                                revisedDeclares.append(buildCommentList(STATUS_NEW,newComments));
                                String declaresToLoad = revisedDeclares.toString();
                                
                                // When a row already existed, a fresh blob is written and the
                                // existing entity row is repointed at it instead of editing the
                                // old blob.
                                if (entityId != 0 && rawId != 0){	
                                	//update the raw id
                                	Double newRawId = createRawMaterial(oData,component,declaresToLoad);
                                    // A null id means createRawMaterial failed or threw; here it
                                    // is reported as an option error.
                                    if (newRawId == null){
                                    	throw new ObviviaOptionNotFoundException(new StringBuffer("Could not create raw material blob for a ")
											.append(component.getAliasName())
											.append(" component while creating or modifying")
											.append(" Markup Declarations")
											.toString());
                                    }
                                	// Repoints the existing entity row at the freshly written
                                	// blob; this option does not touch the previous blob.
                                	oData.getDataService().getPersistProcessor().updateProdEntityWithNewRawId(new Double(entityId), newRawId);
                                }
                                else{
                                    //create a new raw material and a prod_entity for it under the primary entity
                                    Double newRawId = createRawMaterial(oData,component,declaresToLoad);
                                    if (newRawId != null){
                                        // The new entity row takes its id from the data service
                                        // before it is saved.
                                        Double newEntityId = oData.getDataService().getNewEntityId(oData.getConnection());
                                        if (newEntityId != null && newEntityId > 0){
                                        	// The primary entity is passed as both the parent and
                                        	// the primary id; a false result from the save becomes
                                        	// an option error.
                                        	if (!oData.getDataService().getPersistProcessor().saveNewProdEntity(oData.getDataService().getUserName(), 
                                        					component.getRawClass(), 
                                        					oData.getLoadView().getEditView().getId(), 
                                        					component.getRuleRelationId(), 
                                        					newEntityId, 
                                        					primaryEntityId, 
                                        					primaryEntityId, 
                                        					-1.0, 
                                        					1, 
                                        					null, 
                                        					newRawId, 
                                        					"d", 
                                        					oData.getDataService().getCreateDate(),
                                        					"n")){
                                        		//failed to save the component 
                                        		throw new ObviviaOptionNotFoundException(new StringBuffer("Could not create a ")
                                        							.append(component.getAliasName())
                                        							.append(" component while creating or modifying")
                                        							.append(" Markup Declarations")
                                        							.toString());
                                        	}
                                        }
                                    }
                                }
						}
					}
					catch(Exception ex){
						// Every failure inside the load, including SQL and parse errors, surfaces
						// as a ObviviaOptionNotFoundException carrying the original message.
						throw new ObviviaOptionNotFoundException(new StringBuffer("Error in load_markup_declarations Processing Option. ")
											.append(ex.getMessage()).toString());
					}
				}
			}
		}
	}
	
    /**
     * Records the text from each '%' up to but not including the next ';', so ' %common; ' yields
     * '%common'. A '%' with no later ';' is skipped, and the search resumes one past the last '%',
     * so '%a %b;' yields both '%a %b' and '%b'.
     */
    private void addParameterEntities(String inputString, Vector list){
        //look for any entities called with the '%', add their names to the list
        int startPosition = inputString.indexOf("%");
        while (startPosition > -1){
            int endPosition = inputString.indexOf(";", startPosition);
            if (endPosition > startPosition){
                DeclarationContent dc = new DeclarationContent();
                dc.SetName(inputString.substring(startPosition,endPosition));
                list.add(dc);
            }
            startPosition = inputString.indexOf("%", startPosition+1);
        }
    }
    
    /**
     * Collects text lying outside angle brackets: each segment runs from a '>' (kept as its first
     * character) to the next '<' or the end of input, and each segment is then searched for
     * parameter references. Example: '<!A> %x; <!B>' gives segments '> %x; ' and '>', and the
     * result holds one entry named '%x'.
     */
    public Vector GetEntityParameterListFromString(String inputString){
        
        Vector list = new Vector();
        Vector listNotInTags = new Vector();
        
        int nFoundClose = inputString.indexOf(">");
        while (nFoundClose > -1){
            int nFoundOpen = inputString.indexOf("<", nFoundClose);
            if (nFoundOpen > -1){
                //there are more...
                String notInTags = inputString.substring(nFoundClose, nFoundOpen);
                listNotInTags.add(notInTags);
            } else {
                String notInTags = inputString.substring(nFoundClose);
                listNotInTags.add(notInTags);
            }
            // Stops the search when the last '>' is the final character, since there is nothing
            // after it to scan.
            if ((nFoundClose + 1) < inputString.length()){
                nFoundClose = inputString.indexOf(">", nFoundClose+1);
            } else {
                nFoundClose = -1;
            }
        }
        //now, have nothing EXCEPT for text values that were NOT inside a <> tag..
        //now look for parameter entity names in those
        for(int nI = 0; nI < listNotInTags.size(); nI++){
            String notInTags = (String)listNotInTags.elementAt(nI);
            this.addParameterEntities(notInTags, list);
        }
        
        return list;
    }
    
    /**
     * Each '<?' with a later '?>' yields an entry whose name is the text between the markers, so
     * '<?target data?>' gives 'target data'; the value stays null and an unterminated '<?' is
     * skipped.
     */
    public Vector GetPIContentListFromString(String inputString){
        Vector list = new Vector();
        int startPosition = inputString.indexOf("<?");
        while (startPosition > -1){
            int endPosition = inputString.indexOf("?>", startPosition);
            if (endPosition > startPosition){
                DeclarationContent dc = new DeclarationContent();
                dc.SetName(inputString.substring(startPosition+2, endPosition));
                list.add(dc);
            }
            startPosition = inputString.indexOf("<?", startPosition+1);
        }
            
        return list;
    }

    /**
     * Same scan shape as the PI search but between the begin and end markers; 33 is the length of
     * the begin marker string, so the stored name starts right after it and runs up to the end
     * marker. Entries are tagged new here because they never pass through mergeDeclarations.
     */
    private Vector getCommentContentListFromString(String inputString){
    	 Vector list = new Vector();
         int startPosition = inputString.indexOf("<entity.declaration.comment.begin");
         while (startPosition > -1){
             int endPosition = inputString.indexOf("entity.declaration.comment.end>", startPosition);
             if (endPosition > startPosition){
                 DeclarationContent dc = new DeclarationContent();
                 dc.SetName(inputString.substring(startPosition+33, endPosition));
                 dc.SetStatusFlag(STATUS_NEW);
                 list.add(dc);
             }
             startPosition = inputString.indexOf("<entity.declaration.comment.begin", startPosition+1);
         }
             
         return list;
    }
    
    /**
     * Repeatedly finds the keyword, reads the name and value after it, and cuts the declaration
     * out of the working string before searching again. Example: for "<!ENTITY foo 'bar'>
     * <!ELEMENT x (y)>" and '<!ENTITY', the name is foo, the value is 'bar' with its quotes, and
     * the returned input is ' <!ELEMENT x (y)>'. A declaration with no name, no space after the
     * name or no closing character stops the loop and is left uncut.
     */
    public VectorWithInputString GetDeclarationContentListFromString(
            String searchString, String inputString){
        Vector list = new Vector();
        int startPosition = inputString.indexOf(searchString);
        while (startPosition > -1){
            int nameStart = -1;
            // Skips the spaces after the keyword; tabs and newlines are not skipped here, which is
            // why the caller runs cleanUpWhiteSpace first.
            for (int nI = startPosition + searchString.length(); nI < inputString.length(); nI++){
                if (inputString.charAt(nI) != ' '){
                    nameStart = nI;
                    break;
                }
            }
            if (nameStart > -1){
                //find the end of the name
                int nameEnd = -1;
                // The name ends at the next space; a name running to the end of input sets no end
                // and stops the scan.
                for (int nI = nameStart; nI < inputString.length(); nI++){
                    if (inputString.charAt(nI) == ' '){
                        nameEnd = nI;
                        break;
                    }
                }
                if (nameEnd > -1){
                    //special exception - if you encounter a % sign, you got the wrong space after a '%'
                    if (nameEnd - nameStart == 1 && inputString.charAt(nameStart) == '%'){
                        //scoot the end up one
                        int newNameEnd = -1;
                        // For a parameter entity the first token is just '%', so the end moves to
                        // the following space, giving names like '% foo'; if no later space exists
                        // the one-character name is kept.
                        for (int nI = nameEnd+1; nI < inputString.length(); nI++){
                            if (inputString.charAt(nI) == ' '){
                                newNameEnd = nI;
                                break;
                            }
                        }
                        if (newNameEnd > -1){
                            nameEnd = newNameEnd;
                        }
                    }
                    //find the start of the value
                    int nEndOffset = 0;
                    // A quote right after the name makes the value run to the next matching quote
                    // and include it (offset 1); otherwise it runs to the next '>', which is
                    // excluded. Starting the closing search at nameEnd + 2 keeps the opening quote
                    // from being taken as the closing one.
                    char startChar = '>';
                    if (inputString.charAt(nameEnd + 1) == '\''){
                        startChar = '\'';
                        nEndOffset = 1;
                     } else if (inputString.charAt(nameEnd + 1) == '\"'){
                        startChar = '\"';
                        nEndOffset = 1;
                    }
                    int endPosition = inputString.indexOf(startChar, nameEnd + 2);
                    if (endPosition > startPosition){                    
                        DeclarationContent dc = new DeclarationContent();
                        dc.SetName(inputString.substring(nameStart, nameEnd));
                        dc.SetValue(inputString.substring(nameEnd + 1, endPosition + nEndOffset));
                        if (nameStart > 0){
                            // Removes everything from the keyword through the character after the
                            // value end, which is the '>' when it directly follows a closing quote
                            // or is itself the end; in the example, index 19 onward survives.
                            inputString = inputString.substring(0, startPosition) + 
                            			  inputString.substring(1 + endPosition + nEndOffset);
                        } else {
                            inputString = inputString.substring(1 + endPosition + nEndOffset);
                        }
                        // After the cut, startPosition points at whatever followed the
                        // declaration; the text from there to the next '<' becomes the entity
                        // call, with quoted values dropping one leading character. In the example
                        // the call is empty.
                        int nextDeclaration = inputString.indexOf("<", startPosition + nEndOffset);
                        if (nextDeclaration > 0){
                            String callString = inputString.substring(nEndOffset + startPosition, nextDeclaration);
                            dc.SetEntityCall(callString);
                        } else {
                            if (inputString.length() > (startPosition + nEndOffset)){
                                dc.SetEntityCall(inputString.substring(nEndOffset + startPosition));
                            } else {
                                dc.SetEntityCall("");
                            }
                        }
                        list.add(dc);
                        // Searching again from the start works because every earlier match has
                        // already been cut out of the string.
                        startPosition = inputString.indexOf(searchString);
                    } else {
                        startPosition = -1;
                    }
                } else {
                    startPosition = -1;
                }
            } else {
                startPosition = -1;
            }
        }
        return new VectorWithInputString(list,inputString);
    }
    
    /**
     * Turns each newline, tab and carriage return into a space, then collapses each run of two or
     * more spaces into one. Example: 'a\n\n b' becomes 'a   b' after the first pass and 'a b'
     * after the second. Null or empty input is returned as given.
     */
    public String cleanUpWhiteSpace(String input){
        if (input != null && input.length() > 0){
            //walk through, changing each newline, tab and carriage return to a space, and each run of spaces to a single space
            String buf = new String();
            for (int nI = 0; nI < input.length(); nI++){
                if ("\n".equalsIgnoreCase(input.substring(nI,nI+1))){
                    buf += " ";
                } else if ("\t".equalsIgnoreCase(input.substring(nI,nI+1))){
                    buf += " ";
                } else if ("\r".equalsIgnoreCase(input.substring(nI,nI+1))){
                    buf += " ";
                } else {
                    buf += input.substring(nI,nI+1);
                }
            }
            String buf2 = new String();
            int nLastPos = 0;
            int nDoubleSpacePos = buf.indexOf("  ");
            while(nDoubleSpacePos > -1){
                buf2 += buf.substring(nLastPos,nDoubleSpacePos);
                buf2 += " ";
                //move to the first non-space after
                nLastPos = nDoubleSpacePos + 2;
                if (nLastPos + 1 < buf.length()){
                    String isSpace = buf.substring(nLastPos, nLastPos + 1);
                    while (isSpace.equalsIgnoreCase(" ") && nLastPos + 2 <= buf.length()){
                        nLastPos++;
                        isSpace = buf.substring(nLastPos, nLastPos + 1);
                    }
                }
                
                // The next search starts past the skipped run, so no stretch of spaces is handled
                // twice.
                nDoubleSpacePos = buf.indexOf("  ", nLastPos);
            }
            buf2 += buf.substring(nLastPos);
            
            return buf2;
        }
        return input;
    }
    
    /**
     * Decodes a stored blob with the charset CharSetUtilities detects, reading 100000 characters
     * at a time, then drops any text before the first '<'; text with no '<' is returned whole. Any
     * failure, including an unsupported charset name, is rethrown as an option exception.
     */
    private String readDeclarationBytes(byte[] bytes) throws ObviviaOptionNotFoundException{
    	String output = "";
		try {
			String charSet = CharSetUtilities.DetermineCharset(bytes);
			int nChunkSize = 100000;
			//pass the detected charset to the stream reader
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), charSet));
	    	if (reader != null){
	    		char[] chArray = new char[nChunkSize];
	    		int nCount = reader.read(chArray, 0, nChunkSize);
	    		StringBuffer wholeString = new StringBuffer("");
	    		while (nCount > -1){
	    			wholeString.append(chArray,0, nCount);
					nCount = reader.read(chArray, 0, nChunkSize);
	    		}
	    		reader.close();
	    		int nFirstRealChar = wholeString.indexOf("<");
	    		if (nFirstRealChar > -1){
	    			//skip anything before the first '<'
	    			output = wholeString.substring(nFirstRealChar);
	    		} else {
	    			output = wholeString.toString();
	    		}
	    	} 
    	} catch (Exception ex){ 
			throw new ObviviaOptionNotFoundException(new StringBuffer("Failure during load_markup_declarations processing option: ").append(ex.getMessage()).toString()); 
		}
			
    	return output;
    }
    
    /**
     * Fills modList in two passes: each named old entry is added first, tagged unchanged, or
     * tagged changed and given the new value when the first same-named new entry
     * (case-insensitive) has a non-null, different value; then each new entry whose name matches
     * no old entry is tagged new and appended. Example: old {A=1, B=2} and new {B=3, C=4} give A
     * unchanged, B changed to 3, C new. Old entries are modified in place, and entries with null
     * or empty names are dropped.
     */
    private Vector mergeDeclarations(Vector oldList, Vector newList, Vector modList){
        Vector vector = modList;
        //first, walk through the oldList.
        // mark them as unchanged.
        // if the new list has the same name with a different value, take the new value and mark as changed.
        // add to the vector.
        // Then walk through the newList
        // if you didn't already see it, it is new. mark as new, add it to the vector.
        for ( int nI = 0; nI < oldList.size(); nI++ ){
            DeclarationContent oldDC = (DeclarationContent)oldList.get(nI);
            if (oldDC != null){
                String oldName = oldDC.GetName();
                if (oldName != null && oldName.length() > 0){
                    oldDC.SetStatusFlag(STATUS_UNCHANGED);
                    //check sameness in the new list
                    for (int nJ = 0; nJ < newList.size(); nJ++){
                        DeclarationContent newDC = (DeclarationContent)newList.get(nJ);
                        if (newDC != null){
                            String newName = newDC.GetName();
                            if (newName != null && newName.equalsIgnoreCase(oldName)){
                                String oldValue = oldDC.GetValue();
                                String newValue = newDC.GetValue();
                                // A null new value, as with PIs and parameter references, never
                                // counts as a change, so entries matched by name stay unchanged.
                                if (newValue != null && (oldValue == null || !oldValue.equals(newValue))){
                                    oldDC.SetValue(newDC.GetValue());
                                    oldDC.SetStatusFlag(STATUS_CHANGED);
                                }
                                break;
                            }
                        }
                    }
                    vector.add(oldDC);
                }
            }
        }
        //now walk through the newList. If you don't find it in the list, then it is NEW.
        for ( int nI = 0; nI < newList.size(); nI++ ){
            DeclarationContent newDC = (DeclarationContent)newList.get(nI);
            if (newDC != null){
                String newName = newDC.GetName();
                if (newName != null && newName.length() > 0){
                    boolean addIt = true;
                    for (int nJ = 0; nJ < oldList.size(); nJ++){
                        DeclarationContent oldDC = (DeclarationContent)oldList.get(nJ);
                        if (oldDC != null){
                            String oldName = oldDC.GetName();
                            if (oldName != null && oldName.equalsIgnoreCase(newName)){
                                addIt = false;
                                break;
                            }
                        }
                    }
                    if (addIt){
                        newDC.SetStatusFlag(STATUS_NEW);
                        vector.add(newDC);
                    }
                }
            }
        }
        return vector;
    }
    
    /**
     * Emits, in list order, each entry whose flag equals status, each followed by CRLF.
     */
    private String buildDeclarationText(String contentTypeName, int status, Vector declarationList){
        String buffer = new String();
        if (declarationList != null){
            for ( int nI = 0; nI < declarationList.size(); nI++ ){
                DeclarationContent dc = (DeclarationContent)declarationList.get(nI);
                if (dc != null){
                    if (dc.GetStatusFlag() == status){
                        buffer += buildDeclarationText(contentTypeName,dc);
                        buffer += "\r\n";
                    }
                }
            }
        }
        return buffer;
    }
    
    /**
     * Same selection as buildDeclarationText, but each entry is rebuilt as a processing
     * instruction.
     */
    private String buildPIList(int status, Vector declarationList){
        StringBuffer buffer = new StringBuffer();
        if (declarationList != null){
            for ( int nI = 0; nI < declarationList.size(); nI++ ){
                DeclarationContent dc = (DeclarationContent)declarationList.get(nI);
                if (dc != null){
                    if (dc.GetStatusFlag() == status){
                        buffer.append(buildPI(dc));
                        buffer.append("\r\n");
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Writes each matching parameter reference back with its ';', so '%common' becomes '%common;'.
     */
    private String buildParameterEntityNames(int status, Vector declarationList){
        StringBuffer buffer = new StringBuffer();
        if (declarationList != null){
            for ( int nI = 0; nI < declarationList.size(); nI++ ){
                DeclarationContent dc = (DeclarationContent)declarationList.get(nI);
                if (dc != null){
                    if (dc.GetStatusFlag() == status){
                        buffer.append(dc.GetName() + ";");
                        buffer.append("\r\n");
                    }
                }
            }
        }
        return buffer.toString();
    }

    private String buildPI(DeclarationContent dc){
        String temp = new String();
        temp += "<?" + dc.GetName() + "?>";
        return temp;
    }

    /**
     * Rebuilds a declaration as keyword, name, value and '>', then the entity call and a trailing
     * space; since the value keeps its quotes, foo with value 'bar' and an empty call gives
     * "<!ENTITY foo 'bar'> ".
     */
    private String buildDeclarationText(String contentTypeName, DeclarationContent dc){
        String temp = new String();
        temp += "<!" + contentTypeName + " " + dc.GetName() + " " + dc.GetValue() + "> " + 
            dc.GetEntityCall() + " ";

        return temp;
    }

 
    /**
     * A null or empty list counts as 0.
     */
    private int countWithStatus(int status, Vector declarationList){
        int nCount = 0;
        if (declarationList != null && declarationList.size() > 0){
            for ( int nI = 0; nI < declarationList.size(); nI++ ){
                DeclarationContent dc = (DeclarationContent)declarationList.get(nI);
                if (dc != null){
                    if (dc.GetStatusFlag() == status){
                        nCount++;
                    }
                }
            }
        } 
        return nCount;
    }
    
    /**
     * Encodes the text as UTF-8 and writes it as a new raw material with the component's raw class
     * and type; returns the new raw id, or null when an input is null, the write reports false, or
     * any exception is thrown.
     */
    private Double createRawMaterial(ProcessingOptionData oData,ObviviaComponent component, String  newBlob){
    	Double newRawId = null;
    	if (component != null && newBlob != null && component != null){
    		try{
    			//now, create the raw material
    			ObviviaRawMaterial rawMat = new ObviviaRawMaterial(oData.getDataService().getCreateDate()); 

    			rawMat.setRawClass(component.getRawClass()); 
        		rawMat.setRawTypeId(component.getRawTypeId());
        		rawMat.setUserName(oData.getDataService().getUserName());
    			byte[] bytes = newBlob.getBytes("UTF-8");
    			rawMat.setMmDescription("Declaration");
    			rawMat.setMmBytes(bytes);
    			if (rawMat.getNewRawMMIdDirectBlobWrite(oData.getConnection())){
    				newRawId = new Double(rawMat.getRawId());
    			}
    		} catch (Exception e){
    			
    		}
    	}
    	return newRawId;
    }
    
    /**
     * Called only for the incoming comments, each of which the comment scan has already tagged
     * new.
     */
    private String buildCommentList(int status, Vector declarationList){
        StringBuffer buffer = new StringBuffer();
        if (declarationList != null){
            for ( int nI = 0; nI < declarationList.size(); nI++ ){
                DeclarationContent dc = (DeclarationContent)declarationList.get(nI);
                if (dc != null){
                    if (dc.GetStatusFlag() == status){
                        buffer.append(buildComment(dc));
                        buffer.append("\r\n");
                    }
                }
            }
        }
        return buffer.toString();
    }
    
    /**
     * Wraps the stored comment body in comment delimiters.
     */
    private String buildComment(DeclarationContent dc){
        String temp = new String();
        temp += "<!--" + dc.GetName() + "-->" ;
        return temp;
    }
}
