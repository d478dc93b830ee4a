/*
 * Reads a caDSR form (CRF) from XML through JAXB and renders it as a legacy-format (.xls) Excel
 * workbook with Apache POI. readCRFFile unmarshals the file into a Form bean.
 * createCrfTranslationWorkbook turns that bean into four sheets: overview, field mapping, value
 * mapping and CDE designation. createCrfReportWorkbook instead builds a single nested report
 * sheet, and writeExcelFile saves either workbook. The font and cell styles are fields shared by
 * every cell helper, and they belong to one workbook, so setup must run on each new workbook
 * before any sheet is built. Small parsing helpers read the paper form number and revision from
 * the form's long name, and find "normalized curation" markers and a mapping CDE in module
 * instructions.
 */
package net.bridedor.cadsrapi41

import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.bind.Unmarshaller
import javax.xml.stream.XMLStreamReader
import org.apache.cxf.staxutils.StaxUtils
import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFCellStyle
import org.apache.poi.hssf.usermodel.HSSFDataFormat
import org.apache.poi.hssf.usermodel.HSSFFont
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFSheet
import org.apache.poi.hssf.usermodel.HSSFWorkbook

// Groovy methods for transforming a CRF to an Excel file

class POIHelper {
    def wsClientHelper
    /**
     * Font, styles and header row height are filled by setup for the current workbook and reused
     * by every sheet builder until the next setup call.
     */
    HSSFFont boldFont
    Short row0height
    HSSFCellStyle boldCellStyle
    HSSFCellStyle versionCellStyle

    // ------------------------------------------------------------------------
    //
    // Initialization
    
    POIHelper(WSClientHelper h) {
        wsClientHelper = h
    }
    
    /**
     * POI fonts and cell styles can only be applied to cells of the workbook that created them, so
     * these fields are rebuilt for every new workbook rather than cached once.
     */
    def setup(HSSFWorkbook wb) {
        boldFont = wb.createFont()
        boldFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD)
        // POI font heights are in twentieths of a point, the same unit as row heights, so a 200
        // font height gives header rows of 400, room for about two lines of bold text.
        row0height = boldFont.fontHeight * 2

        boldCellStyle = wb.createCellStyle()
        boldCellStyle.setFont(boldFont)
        
        HSSFDataFormat dataFormat = wb.createDataFormat()
        versionCellStyle = wb.createCellStyle()
        // Version cells show one decimal place, so 4 displays as 4.0 and 4.15 as 4.2; the stored
        // number itself is unchanged.
        versionCellStyle.setDataFormat(dataFormat.getFormat("0.0"))
    }

    
    //-------------------------------------------------------------------------
    //
    // Main methods
    
    // Reads a CRF XML file and returns a gov.nih.nci.cadsr.domain.jaxb.Form
    def readCRFFile(File inputFile) {
        // Yields the Form bean; readXMLFile's assertion fails if the file's root binds to any
        // other class.
        return readXMLFile('gov.nih.nci.cadsr.domain.jaxb.Form', inputFile)
    }
        
    // Create a translation workbook (field/value mapping, cde designation) given a parsed form
    def createCrfTranslationWorkbook(def crf) {
        // crf is untyped, so this Groovy assert (always enabled, unlike Java's) stops early before
        // the sheet builders read Form properties by name.
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'

        HSSFWorkbook wb = new HSSFWorkbook()
        // Must precede every sheet builder, because they rely on the styles and row height that
        // setup creates for this workbook.
        setup(wb)

        // Sheets are added in this order, which is also their tab order in the saved file.
        createOverviewSheet(crf, wb)
        createFieldMappingSheet(crf, wb)
        createValueMappingSheet(crf, wb)
        createCdeDesignationSheet(crf, wb)
        
        return wb
    }
    
    // Create a report workbook given a parsed form
    def createCrfReportWorkbook(def crf) {
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'
        
        HSSFWorkbook wb = new HSSFWorkbook()
        setup(wb)
        
        // The report workbook holds only this one sheet.
        createReportSheet(crf, wb)
        
        return wb
    }
    
    // Save an Excel workbook to disk
    def writeExcelFile(HSSFWorkbook wb, File outputFile) {
        // Overwrites any existing file at outputFile with the workbook's binary .xls content.
        FileOutputStream fileOut = new FileOutputStream(outputFile)
        wb.write(fileOut)
        fileOut.close()
    }
    
    
    //-------------------------------------------------------------------------
    //
    // XML unmarshalling methods
    
    Unmarshaller getUnmarshaller() {
        // The colon-separated list lets one context bind types from all three packages; a new
        // context is built on every call.
        JAXBContext jc = JAXBContext.newInstance("gov.nih.nci.cadsr.domain.jaxb" + ":" +
                                         "gov.nih.nci.cadsr.umlproject.domain.jaxb" + ":" +
                                         "gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb")
        return jc.createUnmarshaller()
    }

    // Reads an XML file and unmarshals it into an instance of the named class
    def readXMLFile(String objectClassname, File inputFile) {
        Unmarshaller u = getUnmarshaller()

        // CXF's StaxUtils supplies the streaming reader that JAXB unmarshals from.
        FileReader fileReader = new FileReader(inputFile)
        XMLStreamReader xmlStreamReader = StaxUtils.createXMLStreamReader(fileReader)
        JAXBElement element
        try {
            // The class is loaded by name through the thread's context class loader, so this code
            // needs no compile-time dependency on the generated JAXB types.
            Class beanClass = Thread.currentThread().getContextClassLoader().loadClass(objectClassname)
            // Unmarshalling with a declared type binds the root element to beanClass whatever the root
            // element is called, and wraps it in a JAXBElement.
            element = u.unmarshal(xmlStreamReader, beanClass)
        } finally {
            // Both readers are closed, so no file handle stays open after the read.
            StaxUtils.close(xmlStreamReader)
            fileReader.close()
        }
        def result = element.value
        assert result.class.name == objectClassname

        return result
    }

    
    //-------------------------------------------------------------------------
    //
    // Utility methods
    
    String concatListProp(List objList, String propName, String delim) {
        // A null or empty list yields null, not an empty string.
        if (! objList)
            return null

        String result = ""
        // Items whose property is null or empty are skipped, and the delimiter goes only between
        // kept values: "A", null, "B" with " " gives "A B".
        objList.each {
            if (it[propName]) {
                if (result)
                    result += delim
                result += it[propName]
            }
        }
        return result
    }

    Integer computeFormNumber(String s) {
        // Only digits at the very start of s count: "1234 Revision 2" splits on the non-digit runs
        // into "1234", "2", and the first piece gives 1234.
        def formNumber = s.split('\\D+', -1)[0] ?: null
        if (formNumber)
            formNumber = Integer.valueOf(formNumber)
        return formNumber
    }

    BigDecimal computeFormRevision(String s) {
        // Matches "Revision" in any case, followed by whitespace and a number with an optional
        // fraction: "1234 Revision 3.1" gives 3.1, and "Revision 2." gives 2.0.
        def match = s =~ '(?i:Revision)\\s+(\\d+(\\.\\d*)?)'
        if (match) {
            // A long name containing two Revision matches stops with this assertion message
            // instead of choosing one of them.
            assert match.count == 1, "Ambiguous form revision"
            return Double.valueOf(match[0][1])
        }
        else {
            // Version is consulted only when no Revision match exists at all, and it has the same
            // single-match rule.
            match = s  =~ '(?i:Version)\\s+(\\d+(\\.\\d*)?)'
            if (match) {
                assert match.count == 1, "Ambiguous form revision (version)"
                return Double.valueOf(match[0][1])
            }
            else
                return null
        }
    }
    
    boolean indicatesNormalizedCuration(String s) {
        // Case-insensitive search anywhere in the text, so "See Normalized Curation notes" counts.
        return (s =~ '(?i)normalized curation').find()
    }
    
    Integer computeMappingCDEPublicID(String s) {
        // When several "CDE <digits>" phrases occur, the last one wins: "CDE 12 replaced by CDE
        // 345" gives 345.
        def match = s =~ '(?i:CDE)\\s+(\\d+)'
        if (match)
            return Integer.valueOf(match[match.count - 1][1])
        else
            return null        
    }
    
    def computeMappingCDEVersion(def mappingCDEPublicID, List questionCollection) {
        // Without a mapping public ID there is nothing to look up, so the version stays blank.
        if (! mappingCDEPublicID)
            return null
        def result = null
        // Every question is scanned and the last one whose data element has that public ID sets
        // the version; Groovy == compares numbers by value even across numeric types.
        questionCollection.each { question ->
            if (question.dataElement.publicID == mappingCDEPublicID) {
                result = question.dataElement.version
            }
        }
        return result
    }

    HSSFCell createCell(HSSFRow row, int columnIndex, int type, HSSFCellStyle style, def value) {
        // The cell type is set at creation, and Groovy picks the setCellValue overload from
        // value's run-time class.
        HSSFCell cell = row.createCell(columnIndex, type)
        if (style)
            cell.setCellStyle(style)
        cell.setCellValue(value)
        return cell
    }
    
    HSSFCell createBoldCell(HSSFRow row, int columnIndex, def value) {
        // Depends on setup having created boldCellStyle for the same workbook.
        return createCell(row, columnIndex, HSSFCell.CELL_TYPE_STRING, boldCellStyle, value)
    }

    HSSFCell createNormalCell(HSSFRow row, int columnIndex, def value) {
        return createCell(row, columnIndex, HSSFCell.CELL_TYPE_STRING, null, value)
    }
    
    HSSFCell createNumericCell(HSSFRow row, int columnIndex, def value) {
        return createCell(row, columnIndex, HSSFCell.CELL_TYPE_NUMERIC, null, value)
    }

    HSSFCell createVersionCell(HSSFRow row, int columnIndex, def value) {
        // Numeric cell with the one-decimal "0.0" format from setup.
        return createCell(row, columnIndex, HSSFCell.CELL_TYPE_NUMERIC, versionCellStyle, value)
    }

    
    //-------------------------------------------------------------------------
    //
    // CRF Mapping Workbook
    
    HSSFSheet createOverviewSheet(def crf, HSSFWorkbook wb) {
        // The overview uses fixed rows with blank spacer rows 1, 4, 7, 8 and 10, then a
        // variable-length tail of instructions and modules.
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'

        HSSFRow row
        def rowNum
        
        // Both values are parsed from the long name here only for the paper form rows below.
        def paperFormNumber = computeFormNumber(crf.longName)
        def paperFormRevision = computeFormRevision(crf.longName)

        HSSFSheet overviewSheet = wb.createSheet("Overview")

        row = overviewSheet.createRow(0)
        createBoldCell(row, 0, "Form Long Name")
        createNormalCell(row, 1, crf.longName)

        row = overviewSheet.createRow(2)
        createBoldCell(row, 0, "caDSR Form Public ID")
        createNormalCell(row, 1, crf.publicID)

        row = overviewSheet.createRow(3)
        createBoldCell(row, 0, "caDSR Form Version")
        createVersionCell(row, 1, crf.version)

        row = overviewSheet.createRow(5)
        createBoldCell(row, 0, "Paper Form Number")
        createNumericCell(row, 1, paperFormNumber)

        row = overviewSheet.createRow(6)
        createBoldCell(row, 0, "Paper Form Revision")
        createVersionCell(row, 1, paperFormRevision)
        
        row = overviewSheet.createRow(9)
        createBoldCell(row, 0, "Preferred Definition")
        createNormalCell(row, 1, crf.preferredDefinition)

        rowNum = 11
        row = overviewSheet.createRow(rowNum)
        createBoldCell(row, 0, "Instructions")
        // Each instruction fills column 1 of the current row and then opens the next row. With two
        // instructions, rows 11 and 12 get text and row 13 stays blank, so Modules lands on row
        // 14. With no instructions, the increment skips row 12 and Modules lands on row 13, so one
        // blank row precedes Modules either way.
        if (crf.instruction) {
            crf.instruction.item.each {
                createNormalCell(row, 1, it.preferredDefinition)
                row = overviewSheet.createRow(++rowNum)
            }
        }
        else
            rowNum++
        
        row = overviewSheet.createRow(++rowNum)
        createBoldCell(row, 0, "Modules")
        // Same pattern as instructions: module names run down column 1 starting on the Modules
        // label row, and an empty trailing row is created.
        crf.moduleCollection.item.each {
            createNormalCell(row, 1, it.longName)
            row = overviewSheet.createRow(++rowNum)
        }

        // Only the label column is auto-sized, after all labels exist; column 1 keeps the default
        // width.
        overviewSheet.autoSizeColumn(0)

        return overviewSheet
    }
    
    /**
     * Builds one row per question, repeating the form and module columns on each row so every row
     * can be read alone.
     */
    HSSFSheet createFieldMappingSheet(def crf, HSSFWorkbook wb) {
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'
        
        // Row-level variables
        HSSFRow row
        def rowNum
        def colNum
    
        // Other variables
        def paperFormNumber = computeFormNumber(crf.longName)
        def paperFormRevision = computeFormRevision(crf.longName)
    
        // Column headers
        def fmsColumnHeader = [
            "Paper Form Number",
            "Paper Form Revision",
            "caDSR Form Public ID",
            "caDSR Form Version",
            "Module Display Order",
            "Module Public ID",
            "Module Version",
            "Module Long Name",
            "Module Instructions",
            "Module Max Repeat",
            "Normalized",
            "Mapping CDE Public ID",
            "Mapping CDE Version",
            "Question Display Order",
            "Question Long Name",
            "Question Instructions",
            "CDE Public ID",
            "CDE Version",
            "CDE Long Name",
            "CDE Preferred Name",
            "Value Domain Public ID",
            "Value Domain Version",
            "Data Type",
            "Unit of Measure",
            "Display Format",
            "Max Length",
            "Other/Local Field Name",
            "Other/Local Field Description"
            ]

        // Create the sheet, header row, and column headers
        HSSFSheet fieldMappingSheet = wb.createSheet("Field Mapping")
        
        row = fieldMappingSheet.createRow(0)
        // The header row is twice the bold font's height, as computed in setup.
        row.setHeight(row0height)
        colNum = 0
        fmsColumnHeader.each {
            createBoldCell(row, colNum, it)
            // Auto-sizing runs while only the header cell exists in the column, so the width fits
            // the header text, not the data written later.
            fieldMappingSheet.autoSizeColumn(colNum)
            colNum++
        }
        
        // Freezes the first row, so the headers stay visible while scrolling.
        fieldMappingSheet.createFreezePane(0, 1)
        
        // Main loop
        rowNum = 1
        crf.moduleCollection.item.each { module ->
            
            // Search module instructions for "normalized curation," a CDE public ID, and the CDE version
            def normalizedCuration = "No"
            def mappingCDEPublicID = null
            def mappingCDEVersion = null
            // With no module instruction, the safe navigation makes the loop run zero times and
            // the module keeps "No" with blank mapping values; if several instructions match, the
            // last one decides.
            module.instruction?.item.each {
                if (indicatesNormalizedCuration(it.preferredDefinition)) {
                    normalizedCuration = "Yes"
                    mappingCDEPublicID = computeMappingCDEPublicID(it.preferredDefinition)
                    // The mapping CDE version is taken only from this module's own questions, via
                    // computeMappingCDEVersion.
                    mappingCDEVersion = computeMappingCDEVersion(mappingCDEPublicID,
                        module.questionCollection?.item)
                }
            }

            // Cells are written in the same order as fmsColumnHeader, and colNum++ advances one
            // column per cell; inserting or reordering a header means changing this sequence to
            // match.
            module.questionCollection.item.each { question ->
                row = fieldMappingSheet.createRow(rowNum)
                colNum = 0
                
                createNumericCell(row, colNum++, paperFormNumber)
                createVersionCell(row, colNum++, paperFormRevision)
                createNumericCell(row, colNum++, crf.publicID)
                createVersionCell(row, colNum++, crf.version)
                createNumericCell(row, colNum++, module.displayOrder)
                createNumericCell(row, colNum++, module.publicID)
                createVersionCell(row, colNum++, module.version)
                createNormalCell(row, colNum++, module.longName)
                createNormalCell(row, colNum++, concatListProp(module.instruction?.item,
                    "preferredDefinition", " "))
                // A missing maximum repeat is written as 0.
                createNumericCell(row, colNum++, (module.maximumQuestionRepeat ?: 0))
                if (normalizedCuration) {
                    createNormalCell(row, colNum++, normalizedCuration)
                    createNumericCell(row, colNum++,  mappingCDEPublicID)
                    createVersionCell(row, colNum++,  mappingCDEVersion)                    
                }
                else
                    colNum += 3
                
                // Question and CDE columns continue from where the module columns ended, in header
                // order.
                createNumericCell(row, colNum++, question.displayOrder)
                createNormalCell(row, colNum++, question.longName)
                createNormalCell(row, colNum++, concatListProp(question.instruction?.item,
                    "preferredDefinition", " "))
                createNumericCell(row, colNum++, question.dataElement.publicID)
                createVersionCell(row, colNum++, question.dataElement.version)
                createNormalCell(row, colNum++, question.dataElement.longName)
                createNormalCell(row, colNum++, question.dataElement.preferredName)
                createNumericCell(row, colNum++, question.dataElement.valueDomain.publicID)
                createVersionCell(row, colNum++, question.dataElement.valueDomain.version)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.datatypeName)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.UOMName)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.formatName)
                // Rows fill the first 26 of the 28 headers; the two Other/Local columns get no
                // cells.
                createNumericCell(row, colNum++, question.dataElement.valueDomain.maximumLengthNumber)
                
                rowNum++
            }
        }
        
        return fieldMappingSheet
    }
    
    /**
     * Builds one row per valid value of each question; the form, module and question columns are
     * repeated on every row.
     */
    HSSFSheet createValueMappingSheet(def crf, HSSFWorkbook wb) {
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'
        
        // Row-level variables
        HSSFRow row
        def rowNum
        def colNum
    
        // Other variables
        def paperFormNumber = computeFormNumber(crf.longName)
        def paperFormRevision = computeFormRevision(crf.longName)
    
        // Column headers
        def vmsColumnHeader = [
            "Paper Form Number",
            "Paper Form Revision",
            "caDSR Form Public ID",
            "caDSR Form Version",
            "Module Display Order",
            "Module Public ID",
            "Module Version",
            "Module Long Name",
            "CDE Display Order",
            "CDE Public ID",
            "CDE Version",
            "CDE Long Name",
            "CDE Preferred Name",
            "Value Domain Public ID",
            "Value Domain Version",
            "Valid Value Display Order",
            "Valid Value Long Name",
            "Value Meaning Text",
            "Value Meaning Public ID",
            "Value Meaning Version",
            "Value Meaning Desc.",
            "Valid Value Instructions",
            "Other/Local Value",
            "Other/Local Value Meaning Description"
            ]

        // Create the sheet, header row, and column headers
        HSSFSheet valueMappingSheet = wb.createSheet("Value Mapping")
        
        // Same header layout as the field mapping sheet: taller row, widths sized to header text,
        // top row frozen.
        row = valueMappingSheet.createRow(0)
        row.setHeight(row0height)
        colNum = 0
        vmsColumnHeader.each {
            createBoldCell(row, colNum, it)
            valueMappingSheet.autoSizeColumn(colNum)
            colNum++
        }
        
        valueMappingSheet.createFreezePane(0, 1)
        
        // Main loop
        rowNum = 1
        crf.moduleCollection.item.each { module ->
            module.questionCollection.item.each { question ->
                if (question.validValueCollection) {
                    // Questions without a valid value collection produce no rows here.
                    question.validValueCollection.item.each { validValue ->
                        row = valueMappingSheet.createRow(rowNum)
                        colNum = 0
                        
                        // Cells follow vmsColumnHeader order; rows fill 22 of the 24 headers,
                        // leaving the two Other/Local columns without cells.
                        createNumericCell(row, colNum++, paperFormNumber)
                        createVersionCell(row, colNum++, paperFormRevision)
                        createNumericCell(row, colNum++, crf.publicID)
                        createVersionCell(row, colNum++, crf.version)
                        createNumericCell(row, colNum++, module.displayOrder)
                        createNumericCell(row, colNum++, module.publicID)
                        createVersionCell(row, colNum++, module.version)
                        createNormalCell(row, colNum++, module.longName)
                        createNumericCell(row, colNum++, question.displayOrder)
                        createNumericCell(row, colNum++, question.dataElement.publicID)
                        createVersionCell(row, colNum++, question.dataElement.version)
                        createNormalCell(row, colNum++, question.dataElement.longName)
                        createNormalCell(row, colNum++, question.dataElement.preferredName)
                        createNumericCell(row, colNum++, question.dataElement.valueDomain.publicID)
                        createVersionCell(row, colNum++, question.dataElement.valueDomain.version)
                        createNumericCell(row, colNum++, validValue.displayOrder)
                        createNormalCell(row, colNum++, validValue.longName)
                        createNumericCell(row, colNum++, validValue.valueDomainPermissibleValue.permissibleValue.valueMeaning.longName)
                        createNumericCell(row, colNum++, validValue.valueDomainPermissibleValue.permissibleValue.valueMeaning.publicID)
                        createVersionCell(row, colNum++, validValue.valueDomainPermissibleValue.permissibleValue.valueMeaning.version)
                        createNumericCell(row, colNum++, validValue.valueDomainPermissibleValue.permissibleValue.valueMeaning.preferredDefinition)
                        createNumericCell(row, colNum++, concatListProp(validValue.instruction?.item,
                            "preferredDefinition", " "))

                        rowNum++
                    }
                }
            }
        }
        
        return valueMappingSheet
    }
    
    /**
     * Lists each distinct CDE used by the form once per designation, sorted by public ID and then
     * version.
     */
    HSSFSheet createCdeDesignationSheet(def crf, HSSFWorkbook wb) {
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'
        
        // Row-level variables
        HSSFRow row
        def rowNum
        def colNum
    
        // Column headers
        def columnHeader = [
            "CDE Public ID",
            "CDE Version",
            "CDE Long Name",
            "CDE Preferred Name",
            "Designation Type",
            "Designation Name"
            ]

        // Collect the CDEs by database id and sort the ids by public id and version
        def cdeMap = [:]
        // Keyed by the data element's id, so a CDE used by several questions is listed once, and
        // the object from the last such question is kept.
        crf.moduleCollection.item.each { module ->
            module.questionCollection.item.each { question ->
                cdeMap[question.dataElement.id] = question.dataElement
            }
        }
        def idList = cdeMap.keySet().toList()
        // Groovy's closure sort reorders idList in place. For example, (100, 2.0), (100, 1.0),
        // (50, 1.0) become (50, 1.0), (100, 1.0), (100, 2.0).
        idList.sort { a, b -> 
            def result = cdeMap[a].publicID <=> cdeMap[b].publicID
            if (result == 0)
                result = cdeMap[a].version <=> cdeMap[b].version
            return result
        }

        // Create the sheet, header row, and column headers
        HSSFSheet sheet = wb.createSheet("CDE Designation")
        
        // Header row built as in the other mapping sheets.
        row = sheet.createRow(0)
        row.setHeight(row0height)
        colNum = 0
        columnHeader.each {
            createBoldCell(row, colNum, it)
            sheet.autoSizeColumn(colNum)
            colNum++
        }
        
        sheet.createFreezePane(0, 1)
        
        // Main loop
        rowNum = 1
        idList.each { id ->
            def dataElement = cdeMap[id]
            // CDEs without designations produce no rows, and each designation gets its own row.
            if (dataElement.designationCollection) {
                dataElement.designationCollection.item.each { designation ->
                    row = sheet.createRow(rowNum)
                    colNum = 0
                    createNumericCell(row, colNum++, dataElement.publicID)
                    createVersionCell(row, colNum++, dataElement.version)
                    createNormalCell(row, colNum++, dataElement.longName)
                    createNormalCell(row, colNum++, dataElement.preferredName)
                    createNormalCell(row, colNum++, designation.type)
                    createNormalCell(row, colNum++, designation.name)
                    
                    rowNum++
                }
            }
        }
        
        return sheet
    }
    
    
    //-------------------------------------------------------------------------
    //
    // CRF Report Workbook
    
    HSSFSheet createReportSheet(def crf, HSSFWorkbook wb) {
        // Lays out form details in rows 0 to 8, column headers in row 10, and the nested module,
        // question and valid value rows from row 11 on.
        assert crf.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'

        // Row-level variables
        HSSFRow row
        def rowNum
        def colNum

        // The report's only sheet, named "Sheet0".
        HSSFSheet sheet = wb.createSheet("Sheet0")
        
        // The report is a single list: one row per module, followed by one row per
        // question of that module, each followed by one row per valid value of the question.

        def columnHeader = [
            // Display order columns, filled on every level
            "Module Display Order",
            "Question Display Order",
            "Valid Value Display Order",

            // Module level
            "Module Long Name", 
            "Module Instructions",
            "Module Public ID",
            "Module Version",
            "Number of Repetitions",
            "Normalized Curation",
            "Mapping CDE Public ID",
            "Mapping CDE Version",

            // Question level
            "Question Long Name",
            "Question Instructions",
            "CDE Long Name",
            "CDE Preferred Name",
            "CDE Public ID",
            "CDE Version",
            "Answer is Mandatory",
            "Question Default Value",
            "Value Domain Long Name",
            "Data Type",
            "Unit of Measure",
            "Display Format",
            "Max Length",
            "Concepts",

            // Valid Value level
            "Valid Value",
            "Value Meaning Text",
            "Value Meaning Public ID",
            "Value Meaning Version",
            "Value Meaning Desc.",
            "Valid Value Instructions"
        ]

        // Create the column headers
        row = sheet.createRow(10)
        // Headers fill 31 columns: 3 display order columns, 8 module columns, 14 question columns
        // and 6 valid value columns; the skip counts in the main loop depend on these group sizes.
        colNum = 0
        columnHeader.each {
            createBoldCell(row, colNum, it)
            sheet.autoSizeColumn(colNum)
            colNum++
        }
        
        // Freezing at row 11 keeps both the form details and the column headers visible while the
        // list scrolls.
        sheet.createFreezePane(0, 11)
        
        // Fill up the header with form-level info
        row = sheet.createRow(0)
        createBoldCell(row, 0, "Long Name")
        createNormalCell(row, 1, crf.longName)
        
        row = sheet.createRow(1)
        createBoldCell(row, 0, "Definition")
        createNormalCell(row, 1, crf.preferredDefinition)
        
        row = sheet.createRow(2)
        // Only the label is written; the Context row has no value cell.
        createBoldCell(row, 0, "Context")
        
        row = sheet.createRow(3)
        createBoldCell(row, 0, "Protocol Long Name")
        // Protocol names are joined with ", ", and the cell is blank when the form has no
        // protocols.
        createNormalCell(row, 1, concatListProp(crf.protocolCollection?.item, "longName", ", "))

        row = sheet.createRow(4)
        createBoldCell(row, 0, "Workflow")
        createNormalCell(row, 1, crf.workflowStatusName)
        
        row = sheet.createRow(5)
        createBoldCell(row, 0, "Type")
        createNormalCell(row, 1, crf.type)
        
        row = sheet.createRow(6)
        createBoldCell(row, 0, "Public ID")
        createNumericCell(row, 1, crf.publicID)
        
        row = sheet.createRow(7)
        createBoldCell(row, 0, "Version")
        createVersionCell(row, 1, crf.version)
        
        row = sheet.createRow(8)
        createBoldCell(row, 0, "Header Instruction")
        // All header instructions are joined into one cell with spaces.
        createNormalCell(row, 1, concatListProp(crf.instruction?.item, "preferredDefinition", " "))
        
        // Main loop
        rowNum = 11
        crf.moduleCollection.item.each { module ->
            
            // Search module instructions for "normalized curation," a CDE public ID, and the CDE version
            def normalizedCuration = "No"
            def mappingCDEPublicID = null
            def mappingCDEVersion = null
            // Same normalized curation scan as in the field mapping sheet: with no instructions
            // the values stay "No" and blank, and the last matching instruction wins.
            module.instruction?.item.each {
                if (indicatesNormalizedCuration(it.preferredDefinition)) {
                    normalizedCuration = "Yes"
                    mappingCDEPublicID = computeMappingCDEPublicID(it.preferredDefinition)
                    mappingCDEVersion = computeMappingCDEVersion(mappingCDEPublicID,
                        module.questionCollection?.item)
                }
            }

            // Module level
            row = sheet.createRow(rowNum)
            // The module row fills column 0 and then columns 3 to 10, the module group of the
            // headers.
            colNum = 0
            createNumericCell(row, colNum++, module.displayOrder)
            colNum += 2  // Question Display Order, Valid Value Display Order
            createNormalCell(row, colNum++, module.longName)
            createNormalCell(row, colNum++, concatListProp(module.instruction?.item, "preferredDefinition", " "))
            createNumericCell(row, colNum++, module.publicID)
            createVersionCell(row, colNum++, module.version)
            createNumericCell(row, colNum++, (module.maximumQuestionRepeat ?: 0))
            createNormalCell(row, colNum++, normalizedCuration)
            createNumericCell(row, colNum++,  mappingCDEPublicID)
            createVersionCell(row, colNum++,  mappingCDEVersion)                    
            // Each module row is followed at once by its question rows, so the list stays nested
            // in display order.
            rowNum++

            // Question level
            module.questionCollection.item.each { question ->
                row = sheet.createRow(rowNum)
                
                // The question row fills columns 0 and 1, then skips 9 columns so its own data
                // starts at column 11, the first question header.
                colNum = 0
                createNumericCell(row, colNum++, module.displayOrder)
                createNumericCell(row, colNum++, question.displayOrder)
                colNum += 9  // Valid Value Display Order through Mapping CDE Version
                createNormalCell(row, colNum++, question.longName)
                createNormalCell(row, colNum++, concatListProp(question.instruction?.item, "preferredDefinition", " "))
                createNormalCell(row, colNum++, question.dataElement.longName)
                createNormalCell(row, colNum++, question.dataElement.preferredName)
                createNumericCell(row, colNum++, question.dataElement.publicID)
                createVersionCell(row, colNum++, question.dataElement.version)
                // A null or false mandatory flag is written as "No"; any other value is written as
                // given.
                createNormalCell(row, colNum++, (question.isMandatory ?: "No"))
                createNormalCell(row, colNum++, question.defaultValue)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.longName)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.datatypeName)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.UOMName)
                createNormalCell(row, colNum++, question.dataElement.valueDomain.formatName)
                // This is column 23; Concepts, column 24, gets no cell.
                createNumericCell(row, colNum++, question.dataElement.valueDomain.maximumLengthNumber)
                
                // The Concepts column is left blank
                
                rowNum++

                // Valid Value level
                question.validValueCollection?.item.each { validValue ->
                    row = sheet.createRow(rowNum)
                  
                    // The valid value row fills columns 0 to 2, then skips 22 columns to start at
                    // column 25, the Valid Value header.
                    colNum = 0
                    createNumericCell(row, colNum++, module.displayOrder)
                    createNumericCell(row, colNum++, question.displayOrder)
                    createNumericCell(row, colNum++, validValue.displayOrder)
                    colNum += 22  // Module Long Name through Concepts
                    createNormalCell(row, colNum++, validValue.longName)
                    // Safe navigation lets a valid value without a permissible value or value
                    // meaning leave the meaning cells blank instead of failing.
                    def valueMeaning = validValue.valueDomainPermissibleValue?.permissibleValue?.valueMeaning
                    createNormalCell(row, colNum++, valueMeaning?.longName)
                    createNumericCell(row, colNum++, valueMeaning?.publicID)
                    createVersionCell(row, colNum++, valueMeaning?.version)
                    createNormalCell(row, colNum++, valueMeaning?.preferredDefinition)
                    // All instructions of the valid value are joined into its last column.
                    createNormalCell(row, colNum++, concatListProp(validValue.instruction?.item, "preferredDefinition", " "))

                    rowNum++
                }
            }
        }

        return sheet
    }
}
