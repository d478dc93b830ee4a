package net.bridedor.cadsrapi41

import gov.nih.nci.cadsr.domain.jaxb.DataElement
import gov.nih.nci.cadsr.domain.jaxb.Question
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.BeforeClass
import org.junit.Test

class POIHelperTest {

    static File dir
    static File xml
    static POIHelper poiHelper = new POIHelper()

    @BeforeClass
    static void writeFormXml() {
        dir = File.createTempDir()
        xml = new File(dir, 'form.xml')
        // deepForm fetches form F1 only once per JVM, so this class and WSClientHelperTest work on
        // the same object.
        StandInService.helper().marshal(StandInService.deepForm(), 'Form', xml)
    }

    static List row(sheet, int rowNum) {
        def row = sheet.getRow(rowNum)
        // lastCellNum is one past the last cell index, so the range covers every cell. An absent
        // cell gives '', and a numeric cell prints as a double, which is why numbers are expected
        // as '1234.0'.
        return (0..<row.lastCellNum).collect { row.getCell(it)?.toString() ?: '' }
    }

    @Test
    void marshalWritesFormattedXmlWithTheMappedPrefixes() {
        def text = xml.text
        assert text.contains('<cadsr:Form xmlns:cadsr="urn:domain.cadsr.nci.nih.gov"')
        assert text.contains('xmlns:cadsrapi="https://cadsrapi.nci.nih.gov/cadsrapi41/services/cadsrapi41Service"')
        assert text.contains('<item xsi:type="cadsr:Module">')
        // The newline and four spaces show that the output is indented, one level below the root.
        assert text.contains('\n    <longName>1234 Revision 2.1 Transplant Essential Data</longName>')
    }

    @Test
    void readCRFFileGivesTheFormBack() {
        def form = poiHelper.readCRFFile(xml)
        assert form.class.name == 'gov.nih.nci.cadsr.domain.jaxb.Form'
        assert form.publicID == 2001
        // item[1] is the second module, the one whose first question has an enumerated value
        // domain.
        def question = form.moduleCollection.item[1].questionCollection.item[0]
        assert question.dataElement.valueDomain.valueDomainPermissibleValueCollection.item.size() == 2
        assert question.validValueCollection.item[0].valueDomainPermissibleValue.permissibleValue.valueMeaning.publicID == 6001
    }

    @Test
    void translationWorkbookIsWrittenWithItsFourSheets() {
        def file = new File(dir, 'translation.xls')
        poiHelper.writeExcelFile(poiHelper.createCrfTranslationWorkbook(poiHelper.readCRFFile(xml)), file)
        // The workbook is reopened from the file, so the checks cover what was written rather than
        // the object in memory.
        def wb = new HSSFWorkbook(new FileInputStream(file))
        assert (0..3).collect { wb.getSheetName(it) } == ['Overview', 'Field Mapping', 'Value Mapping', 'CDE Designation']
        def overview = wb.getSheet('Overview')
        // 1234 is taken from the long name '1234 Revision 2.1 ...' and stored as a number, hence
        // '1234.0'; the revision 2.1 on the next row comes from the same name.
        assert row(overview, 5) == ['Paper Form Number', '1234.0']
        assert row(overview, 6) == ['Paper Form Revision', '2.1']
        assert row(overview, 13) == ['Modules', 'Transplant Type']
        def fields = wb.getSheet('Field Mapping')
        assert fields.lastRowNum == 3
        assert row(fields, 1)[10..12] == ['No', '', '']
        // The module instruction 'Normalized curation: maps to CDE 5003.' gives both the 'Yes'
        // flag and the mapping public ID 5003.
        assert row(fields, 2)[7..13] == ['Recipient Data', 'Normalized curation: maps to CDE 5003.', '1.0', 'Yes', '5003.0', '2.0', '1.0']
        assert row(wb.getSheet('Value Mapping'), 2)[16..21] == ['Male', 'Male', '6001.0', '1.0',
            'A person who belongs to the sex that normally produces sperm.', 'As recorded at birth.']
        def designations = wb.getSheet('CDE Designation')
        assert (1..2).collect { row(designations, it)[4..5] } == [['Abbreviation', 'SEX'], ['Synonym', 'Sex']]
    }

    @Test
    void reportWorkbookNestsModulesQuestionsAndValidValues() {
        def wb = poiHelper.createCrfReportWorkbook(poiHelper.readCRFFile(xml))
        def file = new File(dir, 'report.xls')
        poiHelper.writeExcelFile(wb, file)
        def sheet = new HSSFWorkbook(new FileInputStream(file)).getSheet('Sheet0')
        assert row(sheet, 3) == ['Protocol Long Name', 'BMT CTN 0101']
        // A row with a cell in column 3 counts as a module, else one with a cell in column 11 as a
        // question, else as a valid value. The expected sequence shows each module followed by its
        // questions, each with its valid values right under it.
        assert (11..18).collect { sheet.getRow(it).getCell(3) ? 'module' : sheet.getRow(it).getCell(11) ? 'question' : 'value' } ==
            ['module', 'question', 'value', 'module', 'question', 'value', 'value', 'question']
        assert row(sheet, 14)[8..10] == ['Yes', '5003.0', '2.0']
        assert row(sheet, 18)[11..23] == ['Weight', 'Weight in kilograms.', 'Recipient Weight', 'REC_WT', '5004.0', '1.0',
            'No', '0', 'Weight Kilograms', 'NUMBER', 'kg', '999.9', '5.0']
    }

    @Test
    void workbooksRefuseAnythingButAForm() {
        try {
            // The message check is what tells the refusal apart from the AssertionError of assert
            // false, which this catch would also take.
            poiHelper.createCrfReportWorkbook(new DataElement())
            assert false
        } catch (AssertionError e) {
            assert e.message.contains('gov.nih.nci.cadsr.domain.jaxb.Form')
        }
    }

    @Test
    void paperFormNumberIsTheLeadingDigitsOnly() {
        assert poiHelper.computeFormNumber('1234 Revision 2') == 1234
        assert poiHelper.computeFormNumber('Alpha Draft Form') == null
        // Only digits at the very start count: 'A2 Form' gives null although it contains a digit.
        assert poiHelper.computeFormNumber('A2 Form') == null
    }

    @Test
    void paperFormRevisionComesFromRevisionElseVersionAndMustBeUnique() {
        // 'revision' also matches in lower case; the result is compared as a double, so its
        // numeric type does not matter.
        assert poiHelper.computeFormRevision('1234 revision 3.1') as double == 3.1d
        // Without a revision the version is used, and the dot after 2 is not taken as part of the
        // number.
        assert poiHelper.computeFormRevision('Form Version 2. final') == 2
        // When both are present the revision wins, giving 3 rather than 4.
        assert poiHelper.computeFormRevision('1234 Revision 3 Version 4') == 3
        assert poiHelper.computeFormRevision('Donor Form') == null
        try {
            // Two revisions in one name are refused with an AssertionError rather than one of them
            // being chosen.
            poiHelper.computeFormRevision('Revision 1 Revision 2')
            assert false
        } catch (AssertionError e) {
            assert e.message.contains('Ambiguous form revision')
        }
    }

    @Test
    void normalizedCurationAndTheLastMappingCDEAreFoundInInstructions() {
        assert poiHelper.indicatesNormalizedCuration('See Normalized Curation notes')
        // The same two words in the other order do not count.
        assert !poiHelper.indicatesNormalizedCuration('Curation normalized later')
        // With two CDE mentions, 345 is expected, the later one.
        assert poiHelper.computeMappingCDEPublicID('cde 12 replaced by CDE 345') == 345
        assert poiHelper.computeMappingCDEPublicID('no mapping') == null
        def questions = [5, 7, 5].withIndex().collect { publicID, i ->
            new Question(dataElement: new DataElement(publicID: publicID, version: i + 1))
        }
        // The questions hold CDE 5 version 1, CDE 7 version 2 and CDE 5 version 3; for 5 the
        // result is 3, the later and higher of its two versions.
        assert poiHelper.computeMappingCDEVersion(5, questions) == 3
        assert poiHelper.computeMappingCDEVersion(null, questions) == null
    }

    @Test
    void concatListPropSkipsEmptyValuesAndGivesNullForNoList() {
        assert poiHelper.concatListProp([[n: 'A'], [n: null], [n: 'B']], 'n', ', ') == 'A, B'
        // An empty list gives null, not an empty string.
        assert poiHelper.concatListProp([], 'n', ' ') == null
    }
}
