-- The README's example jobs, one asynch_processes row each (the image of job 1 is set from book.xml):
-- 1 prepare and load book.xml (book 1: title 2, chapter c1 3 (title 4, paras 5, 6), chapter c2 7 (title 8, paras 9, 10)),
-- 2 extract the book, 3 validate chapter c1, 4 approve the book's descendants, 5 clone the book as a new primary,
-- 6 clone chapter c1 into the book, 7 overwrite chapter c2 with chapter c1, 8 delete chapter c2.
DELETE FROM asynch_processes WHERE asynch_id BETWEEN 1 AND 8;
INSERT INTO asynch_processes (asynch_id, parameters_xml) VALUES
  (1, '<parameters><user>ann</user><versionId>1</versionId><encoding>UTF-8</encoding><alphaTag>T</alphaTag><primarySequenceNumber>1</primarySequenceNumber></parameters>'),
  (2, '<parameters><user>ann</user><entityId>1</entityId><versionId>2</versionId><encoding>UTF-8</encoding></parameters>'),
  (3, '<parameters><user>ann</user><entityId>3</entityId></parameters>'),
  (4, '<parameters><user>ann</user><parentEntityId>1</parentEntityId></parameters>'),
  (5, '<parameters><user>ann</user><sourceEntityId>1</sourceEntityId><targetProdId>1</targetProdId><primarySequenceNumber>2</primarySequenceNumber><alphaTag>U</alphaTag><relinkPointers>no</relinkPointers><validation>no</validation></parameters>'),
  (6, '<parameters><user>ann</user><sourceEntityId>3</sourceEntityId><targetParentId>1</targetParentId><targetRuleRelation>3</targetRuleRelation><sequenceNumber>3</sequenceNumber><relinkPointers>no</relinkPointers><validation>no</validation></parameters>'),
  (7, '<parameters><user>ann</user><sourceEntityId>3</sourceEntityId><targetEntityId>7</targetEntityId><relinkPointers>no</relinkPointers><validation>no</validation></parameters>'),
  (8, '<parameters><user>ann</user><entityId>7</entityId></parameters>');
